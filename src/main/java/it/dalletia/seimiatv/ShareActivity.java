/*
 * Builds a menu of buttons from server data and opens ShareActivity2 for the one pressed. onCreate
 * prepares the panel and a shared layout, and each onResume clears the panel, posts request type 4
 * for the user and adds one button per returned item. The pressed button's id and text, taken from
 * the item's "id" and "etichetta", are passed on as the first-level menu id and label.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity {

    // Variabili private
    private LinearLayout pnlMenu;
    private Intent intent;
    /**
     * One LayoutParams object, with 10 dp side and 2 dp vertical margins, is shared by every
     * button added.
     */
    private LinearLayout.LayoutParams layout_params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Imposta il contesto
        context = this;

        // Istanzia il client
        client = new AsyncHttpClient();

        // Recupera il pannello
        pnlMenu = (LinearLayout) findViewById(R.id.pnlMenu);

        // Criteri per il layout del menù
        layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_params.setMargins(Utils.getPixelFromDP(context, 10), Utils.getPixelFromDP(context, 2), Utils.getPixelFromDP(context, 10), Utils.getPixelFromDP(context, 2));

        // Inizializzazione comune
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing first keeps buttons from piling up when the activity resumes more than once.
        if (pnlMenu.getChildCount() > 0) {
            pnlMenu.removeAllViews();
        }

        // Richiesta
        String request = "r=4&u=" + username;

        // Parametri
        RequestParams params = new RequestParams();
        // The request is built even without network; it is only sent if the check below passes,
        // and otherwise the panel stays empty.
        params.put("t", ApiCrypter.encrypt(request));

        if (Utils.isNetworkAvailable(context)) {
            waitDialog = ProgressDialog.show(context, "Scaricamento dati", "Attendere prego...", true);

            // Effettua la richiesta
            client.post(Constants.URL, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Se non c'è errore, aggiorna punteggio e posizione
                        if (response.isNull("error")) {
                            // Ranking is updated only when the reply has no "error" key.
                            setRanking(response.getString("punteggio"), response.getString("posizione"));
                        }

                        JSONObject items = response.getJSONObject("items");

                        // Items are keyed "0", "1", …; an empty object adds no buttons but still
                        // dismisses the dialog.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(String.valueOf(i));
                            Button btnTag = new Button(context);
                            btnTag.setBackground(getResources().getDrawable(R.drawable.button_item_style));
                            btnTag.setTextColor(Color.parseColor("#FFFFFF"));
                            btnTag.setLayoutParams(layout_params);
                            // The server id is kept as the view id, so the click handler reads it
                            // back from the pressed view instead of capturing per-button state.
                            btnTag.setId(item.getInt("id"));
                            btnTag.setText(item.getString("etichetta"));

                            // Cliccando, passa alla successiva
                            btnTag.setOnClickListener(new android.view.View.OnClickListener() {
                                public void onClick(final View v) {
                                    Button button = (Button) v;
                                    intent = new Intent(getBaseContext(), ShareActivity2.class);
                                    // ShareActivity2 receives the server id and the visible label
                                    // of the chosen entry.
                                    intent.putExtra("ID_MENU_FIRSTLEVEL", button.getId());
                                    intent.putExtra("LABEL_MENU_FIRSTLEVEL", button.getText());
                                    startActivity(intent);
                                }
                            });

                            pnlMenu.addView(btnTag);
                        }
                        // Dismissed only after every button is added; a JSONException partway
                        // leaves the earlier buttons in place and shows the closing dialog.
                        waitDialog.dismiss();
                    } catch (JSONException e) {
                        waitDialog.dismiss();
                        Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    waitDialog.dismiss();
                    Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                }
            });
        }
    }
}
