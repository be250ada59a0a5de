/*
 * Shows a single points event for a user together with that user's score and position. It stands
 * alone as an AppCompatActivity, with no drawer and no shared fields. The "username", "message"
 * and "action" extras fill the text views and choose the icon. Then, when the network is up, it
 * sends the same encrypted ranking request as the other screens once and writes the result
 * straight into its own views.
 */
package it.dalletia.seimiatv;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends AppCompatActivity {
    /**
     * Needs its own client because this class does not extend BaseActivity.
     */
    protected AsyncHttpClient client = new AsyncHttpClient();
    private Context context;
    private TextView tvPunteggio;
    private TextView tvPosizione;
    /**
     * Comes from the intent extras, not from preferences as in BaseActivity.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvPunteggio = (TextView) findViewById(R.id.tvPunteggio);
        tvPosizione = (TextView) findViewById(R.id.tvPosizione);
        TextView etUsername = (TextView) findViewById(R.id.etUsername);
        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            username = extras.getString("username");
            etUsername.setText(extras.getString("username"));
            // The message is shown upper-cased.
            tvMessage.setText(extras.getString("message").toUpperCase());

            ImageView ivIcon = (ImageView) findViewById(R.id.ivIcon);
            // Any action other than "add" in any case, such as "sub", gets the damage icon.
            if (extras.getString("action").equalsIgnoreCase("add")) {
                ivIcon.setImageResource(R.drawable.ic_help);
            } else {
                ivIcon.setImageResource(R.drawable.ic_damage);
            }
        }

        // Runs only in onCreate, so unlike MainActivity the score is not refreshed when the screen
        // resumes.
        if (Utils.isNetworkAvailable(context)) {
            //r=3&u=CODICEUTENTE
            String request = "r=3&u=" + username;
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));
            client.post(Constants.URL, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A missing or null "error" means success, and the two fields are written
                        // directly instead of through setRanking.
                        if (response.isNull("error")) {
                            tvPunteggio.setText(response.getString("punteggio"));
                            tvPosizione.setText(response.getString("posizione"));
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
