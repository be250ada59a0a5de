/*
 * Screen where the player types a code and sends it to the server as a vote, and whose score and
 * position are fetched again each time it resumes. Both requests build a query string, encrypt it
 * with ApiCrypter into the single parameter t, and post it to Constants.URL. username, client,
 * context and waitDialog are not declared here and come from BaseActivity. An error field in a
 * reply, unparsable JSON or a failed request ends in Utils.showFinalDialog, whose message says the
 * app will close.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VotingActivity extends BaseActivity {

    private EditText etCodice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voting);

        // Set before initialize and before the handlers below, which pass it to the network check
        // and to every dialog.
        context = this;

        initialize();

        etCodice = (EditText)findViewById(R.id.etCodice);

        Button btnInvia = (Button)findViewById(R.id.btnInvia);
        btnInvia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; the text is appended as typed, so username u1
                // and code X1 give r=15&u=u1&c=X1 before encryption.
                if(!etCodice.getText().toString().equalsIgnoreCase("")) {
                    String request = "r=15&u=" + username + "&c=" + etCodice.getText().toString();
                    RequestParams params = new RequestParams();
                    params.put("t", ApiCrypter.encrypt(request));
                    // When no network is available, the vote request is not sent.
                    if (Utils.isNetworkAvailable(context)) {
                        // Every path of both callbacks dismisses this dialog before showing the
                        // next one.
                        waitDialog = ProgressDialog.show(context, "Votazione", "Attendere prego...", true);
                        client.post(Constants.URL, params, new ApiResponseHandler() {
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    waitDialog.dismiss();
                                    // A missing or null error field means the vote was processed;
                                    // the server's message and its result flag then decide the
                                    // dialog shown.
                                    if (response.isNull("error")) {
                                        Utils.dialogBox(context, response.getString("message"), response.getBoolean("result"));
                                    } else {
                                        Utils.showFinalDialog(context, "Errore nell'invio. La app si chiuderà");
                                    }
                                } catch (JSONException e) {
                                    waitDialog.dismiss();
                                    Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                                }
                            }

                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                waitDialog.dismiss();
                                Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                            }
                        });
                    }
                } else {
                    Utils.dialogBox(context, "Inserire un codice valido", false);
                }
            }
        });
    }

    /**
     * Runs each time the activity comes to the foreground, fetching the score and position again
     * with request r=3.
     */
    protected void onResume()
    {
        super.onResume();

        if(Utils.isNetworkAvailable(context)) {
            String request = "r=3&u="+username;
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));

            client.post(Constants.URL, params, new ApiResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Unlike the vote reply, the server's own error text is shown here.
                        if(response.isNull("error"))
                        setRanking(response.getString("punteggio"), response.getString("posizione"));
                        else
                            Utils.showFinalDialog(context, response.getString("error"));
                    } catch (JSONException e) {
                        Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failed request ends in the same closing dialog as unreadable JSON.
                    Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                }
            });
        }
    }
}
