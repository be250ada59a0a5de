/*
 * Third step of the share flow: it shows the first-level label and lets the user type a detail and
 * a code. Each resume reads both labels from the intent extras and posts an encrypted r=3 request
 * whose response sets the ranking. Send posts the r=6 share with labels, detail and code, leaving
 * phone and file empty. Next passes the same four values to ShareActivity4 as extras.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity3 extends BaseActivity{

    /**
     * Both labels are set only in onResume from the extras, so they stay null if the intent
     * carries none.
     */
    private String label_menu1;
    private String label_menu2;
    /**
     * Read-only display of the first-level label. Its text is not sent; label_menu1 is sent
     * instead.
     */
    private EditText etCondividendo;
    private EditText etDettaglio;
    private EditText et6Code;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share3);

        context = this;
        client  = new AsyncHttpClient();

        initialize();

        etCondividendo = (EditText) findViewById(R.id.etCondividendo);
        etDettaglio    = (EditText) findViewById(R.id.etDettaglio);
        et6Code        = (EditText) findViewById(R.id.et6Code);

        Button btnInvia = (Button) findViewById(R.id.btnInvia);
        btnInvia.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String guid     = Utils.getPrefValue(context,"guid");
                // Reads the user name from preferences into a local that shadows the inherited
                // username field used by onResume.
                String username = Utils.getPrefValue(context, "username");
                // Detail and code are sent as typed, possibly empty. t and f stay empty until
                // ShareActivity4 fills them.
                String args     = "r=6&u=" + encodeParam(username) + "&guid=" + encodeParam(guid) + "&e1=" + encodeParam(label_menu1) + "&e2=" + encodeParam(label_menu2) + "&d=" + encodeParam(etDettaglio.getText()) + "&c=" + encodeParam(et6Code.getText()) + "&t=&f=";

                RequestParams params = new RequestParams();

                // As in the other steps, the encrypted query string is the only value posted,
                // under key t.
                params.put("t", ApiCrypter.encrypt(args));

                if(Utils.isNetworkAvailable(context))
                {
                    waitDialog = ProgressDialog.show(context, "Condivisione", "Attendere prego...", true);

                    client.post(Constants.URL, params, new ApiResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            try
                            {
                                waitDialog.dismiss();

                                // A non-null error ends in the closing dialog. Otherwise the
                                // server's message is shown with its result flag.
                                if(!response.isNull("error"))
                                {
                                    Utils.showFinalDialog(context, "Errore nell'invio. La app si chiuderà");
                                }
                                else
                                {
                                    Utils.dialogBox(context, response.getString("message"), response.getBoolean("result"));
                                }
                            }
                            catch (JSONException e)
                            {
                                // Reached when message or result is missing or has the wrong type,
                                // after the dialog was already dismissed in the try.
                                waitDialog.dismiss();

                                Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            waitDialog.dismiss();

                            Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                        }
                    });
                }
            }
        });

        Button btnNextLevel = (Button) findViewById(R.id.btnNextLevel);
        btnNextLevel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // There is no selection check here, so the next screen receives whatever the
                // fields hold, including empty strings.
                intent = new Intent(ShareActivity3.this, ShareActivity4.class);

                intent.putExtra("LABEL_MENU_FIRSTLEVEL", label_menu1);
                intent.putExtra("LABEL_MENU_SECONDLEVEL", label_menu2);
                // The DETAIL and 6CODE keys must match the names ShareActivity4 reads in onResume.
                intent.putExtra("DETAIL", etDettaglio.getText().toString());
                intent.putExtra("6CODE", et6Code.getText().toString());

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Bundle extras = getIntent().getExtras();

        // Without extras, the labels keep their earlier values and the label field is left
        // unchanged.
        if(extras != null)
        {
            label_menu1 = extras.getString("LABEL_MENU_FIRSTLEVEL");
            label_menu2 = extras.getString("LABEL_MENU_SECONDLEVEL");
            etCondividendo.setText(label_menu1);
        }

        if(Utils.isNetworkAvailable(context))
        {
            String args     = "r=3&u=" + encodeParam(username);
            RequestParams params = new RequestParams();

            params.put("t", ApiCrypter.encrypt(args));

            waitDialog = ProgressDialog.show(context, "Scaricamento dati", "Attendere prego...", true);

            client.post(Constants.URL, params, new ApiResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    try
                    {
                        // A null error sets the ranking. Otherwise the server's own error text is
                        // shown in the closing dialog.
                        if(response.isNull("error"))
                        {
                            setRanking(response.getString("punteggio"), response.getString("posizione"));
                        }
                        else
                        {
                            Utils.showFinalDialog(context, response.getString("error"));
                        }

                        // Dismissed on both branches before leaving the try. The catch covers a
                        // missing punteggio, posizione or error string.
                        waitDialog.dismiss();
                    }
                    catch (JSONException e)
                    {
                        waitDialog.dismiss();

                        Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    waitDialog.dismiss();

                    Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                }
            });
        }
    }

    /**
     * Same UTF-8 URL encoding as in ShareActivity2. A null label becomes the text null, and an
     * Editable is encoded as its text.
     */
    private static String encodeParam(Object value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
