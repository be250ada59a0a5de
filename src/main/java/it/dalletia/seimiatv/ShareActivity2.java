/*
 * Second step of a share flow. Each resume posts an encrypted r=5 request with the user and the
 * first-level menu id from the launching intent, then fills the radio group with one button per
 * returned item. Checking a button stores its id and label in fields that both buttons read. Send
 * posts an encrypted r=6 share with both labels and empty detail, code, phone and file fields.
 * Next opens ShareActivity3 with both labels. Both buttons refuse to act until a button is
 * checked.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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

public class ShareActivity2 extends BaseActivity
{
    /**
     * First-level menu id from the intent, sent as lvl. It is 0 when the extra is missing, because
     * getInt defaults to 0.
     */
    private int id_menu;
    private String label_menu1;
    private String label_menu2;
    /**
     * View id of the checked radio button, which is the item id from the server. 0 means nothing
     * is checked. It is reset on every resume, so both buttons show the selection prompt until the
     * user picks again.
     */
    private int itemSelected = 0;
    private RadioGroup pnlMenu;
    /**
     * Margins shared by every radio button built in onResume. They are created in onCreate, which
     * always runs before onResume.
     */
    private LinearLayout.LayoutParams layout_params;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share2);

        context = this;
        client  = new AsyncHttpClient();

        initialize();

        pnlMenu = (RadioGroup) findViewById(R.id.pnlMenu);
        pnlMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                itemSelected = checkedId;

                // Looking the button up by the checked id works because onResume gave each button
                // the server item id as its view id.
                RadioButton radioButton = (RadioButton)findViewById(itemSelected);

                // This label becomes the second-level value that send posts as e2 and that next
                // passes to ShareActivity3.
                label_menu2 = (String) radioButton.getText();
            }
        });

        layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sets 10dp left and right and 2dp top and bottom, converted to pixels for this device.
        layout_params.setMargins(Utils.getPixelFromDP(context, 10), Utils.getPixelFromDP(context, 2), Utils.getPixelFromDP(context, 10), Utils.getPixelFromDP(context, 2));

        Button btnInvia = (Button) findViewById(R.id.btnInvia);
        btnInvia.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(itemSelected != 0)
                {
                    // The four trailing fields stay empty at this step. ShareActivity3 and
                    // ShareActivity4 fill d, c, t and f in the same r=6 request.
                    String guid = Utils.getPrefValue(context,"guid"),
                            args = "r=6&u=" + encodeParam(username) + "&guid=" + encodeParam(guid) + "&e1=" + encodeParam(label_menu1) + "&e2=" + encodeParam(label_menu2) + "&d=&c=&t=&f=";

                    RequestParams params = new RequestParams();

                    // The whole query string is encrypted and sent as the single t parameter.
                    params.put("t", ApiCrypter.encrypt(args));

                    // With no network nothing is posted and no message appears.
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
                else
                {
                    Utils.dialogBox(context, "Selezionare una risposta dall'elenco", false);
                }
            }
        });

        Button btnNextLevel = (Button) findViewById(R.id.btnNextLevel);
        btnNextLevel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(itemSelected != 0)
                {
                    intent = new Intent(ShareActivity2.this, ShareActivity3.class);

                    intent.putExtra("LABEL_MENU_FIRSTLEVEL", label_menu1);
                    intent.putExtra("LABEL_MENU_SECONDLEVEL", label_menu2);

                    startActivity(intent);
                }
                else
                {
                    Utils.dialogBox(context, "Selezionare una risposta dall'elenco", false);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Cleared so that a choice made before leaving for ShareActivity3 does not count against
        // the freshly rebuilt list.
        itemSelected = 0;

        // Removing the old buttons keeps a return from ShareActivity3 from adding a second copy of
        // the list.
        if(pnlMenu.getChildCount() > 0)
        {
            pnlMenu.removeAllViews();
        }

        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            id_menu      = extras.getInt("ID_MENU_FIRSTLEVEL");
            label_menu1  = extras.getString("LABEL_MENU_FIRSTLEVEL");
        }

        // If no id arrived, id_menu keeps its earlier value, which is 0 the first time, and that
        // value is sent as lvl.
        String args = "r=5&u=" + encodeParam(username) + "&lvl=" + id_menu;

        RequestParams params = new RequestParams();

        params.put("t", ApiCrypter.encrypt(args));

        if(Utils.isNetworkAvailable(context))
        {
            waitDialog = ProgressDialog.show(context, "Scaricamento dati", "Attendere prego...", true);

            client.post(Constants.URL, params, new ApiResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    try
                    {
                        // The ranking is set only when error is null, but the item list is read
                        // either way. A response without items throws and reaches the catch.
                        if(response.isNull("error"))
                        {
                            setRanking(response.getString("punteggio"), response.getString("posizione"));
                        }

                        // Items are keyed by their index as a string
                        JSONObject items = response.getJSONObject("items");
                        RadioButton rdbTag;

                        // items.length() counts keys, so {"0":…,"1":…} gives 2 and keys "0" and
                        // "1" are read. A gap, such as keys "0" and "2", makes the lookup of "1"
                        // throw.
                        for(int i = 0; i < items.length(); i++)
                        {
                            JSONObject item = items.getJSONObject( String.valueOf(i));

                            rdbTag = new RadioButton(context);

                            rdbTag.setLayoutParams(layout_params);
                            rdbTag.setTextColor(Color.parseColor("#FFFFFF"));
                            // The server id becomes the view id that the change listener reads
                            // back into itemSelected.
                            rdbTag.setId(item.getInt("id"));
                            rdbTag.setText(item.getString("etichetta"));
                            rdbTag.setPadding(Utils.getPixelFromDP(context, 10), Utils.getPixelFromDP(context, 2), Utils.getPixelFromDP(context, 10), Utils.getPixelFromDP(context, 2));

                            pnlMenu.addView(rdbTag);
                        }

                        // Dismissed only after every button is added. On a parse error the catch
                        // dismisses it instead.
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
     * URL-encodes String.valueOf(value) as UTF-8, so null becomes the text null and an Editable
     * becomes its text. For example, "Rai 1 & co" becomes "Rai+1+%26+co", which keeps & and =
     * inside a value from splitting the query string.
     */
    private static String encodeParam(Object value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
