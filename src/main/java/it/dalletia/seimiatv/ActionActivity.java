/*
 * Lets the user add or remove points for another user and shows the current user's score and
 * position. onCreate sets context, builds the shared toolbar and drawer through initialize(), then
 * wires the two buttons to sendAction with true or false. sendAction builds a plain query string,
 * encrypts it with ApiCrypter and posts it as the single "t" parameter to Constants.URL, with a
 * progress dialog shown until a callback runs. onResume refills both fields from the launching
 * intent and preferences and, when the network is up, asks the server for the score and fills the
 * ranking views through setRanking.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ActionActivity extends BaseActivity {
    /**
     * Holds the stored username; sendAction compares its text with edOurGuid to stop a user
     * targeting themselves.
     */
    private EditText edMyUsername;
    private EditText edOurGuid;
    /**
     * Set from the "USERNAME" extra in onResume; if the intent has no extras it keeps whatever it
     * held before, possibly null.
     */
    private String other_username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        // context must be set before initialize(), which reads the saved username through it.
        context = this;
        client = new AsyncHttpClient();

        initialize();

        edMyUsername = (EditText) findViewById(R.id.etMyGuid);
        edOurGuid = (EditText) findViewById(R.id.etOurGuid);

        Button btnAggiungi = (Button) findViewById(R.id.btnAdd);
        btnAggiungi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(true);
            }
        });

        Button btnTogli = (Button) findViewById(R.id.btnSub);
        btnTogli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(false);
            }
        });
    }

    private void sendAction(boolean add) {
        // The check ignores case, so "abc" and "ABC" count as the same user and no request is
        // sent.
        if (edMyUsername.getText().toString().equalsIgnoreCase(edOurGuid.getText().toString())) {
            Utils.dialogBox(context, "Non puoi aggiungere o togliere punti a te stesso!", false);
        } else {
            // r=10&u1=CODICEUTENTE&u2=CODICEALTROUTENTE&a=add/sub
            String request = "r=10&u1=" + username + "&u2=" + edOurGuid.getText().toString() + "&a=" + (add ? "add" : "sub");
            // The whole query travels encrypted inside the single "t" field, so the server
            // receives no plain parameters.
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));

            // An indeterminate dialog whose title depends on the action; every callback path
            // dismisses it before showing any other dialog.
            waitDialog = ProgressDialog.show(context, add ? "Aggiunta punti":"Rimozione punti", "Attendere prego...", true);
            client.post(Constants.URL, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        waitDialog.dismiss();
                        // The server's "message" is shown, with its boolean "result" passed as the
                        // dialog's flag.
                        Utils.dialogBox(context, response.getString("message"), response.getBoolean("result"));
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

    @Override
    protected void onResume() {
        super.onResume();

        // getIntent() returns the intent that started this activity, so the target user is re-read
        // on every resume.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            other_username = extras.getString("USERNAME");
        }

        edOurGuid.setText(other_username);
        edMyUsername.setText(Utils.getPrefValue(context,"username"));

        // With no network nothing is requested and the ranking views keep their previous text.
        if (Utils.isNetworkAvailable(context)) {
            //r=3&u=CODICEUTENTE
            String request = "r=3&u=" + username;
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));
            client.post(Constants.URL, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // isNull is true both when "error" is absent and when it is JSON null, so
                        // either means success.
                        if (response.isNull("error")) {
                            setRanking(response.getString("punteggio"), response.getString("posizione"));
                        } else {
                            Utils.showFinalDialog(context, response.getString("error"));
                        }
                    } catch (JSONException e) {
                        Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                }
            });
        }
    }
}
