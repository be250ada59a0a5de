/*
 * Home screen: two cards open the share and visit screens, and every resume refreshes the user's
 * score and position. onCreate sets context and a fresh client before initialize(), which needs
 * context to read the saved username. The cards start their screens without finishing this one, so
 * back returns here, unlike drawer navigation, which finishes the current screen. onResume posts
 * the encrypted ranking request and passes the result to setRanking, or closes the app through a
 * final dialog on any error.
 */
package it.dalletia.seimiatv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Shared by both card listeners; each click overwrites it with a new intent.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        client = new AsyncHttpClient();

        initialize();

        CardView btnCondividere = (CardView) findViewById(R.id.btnCondividere);
        btnCondividere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so back from the share screen comes back to
                // the home screen.
                intent = new Intent(MainActivity.this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        CardView btnVisitare = (CardView) findViewById(R.id.btnVisitare);
        btnVisitare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(MainActivity.this, VisitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume means points changed on another screen show up when the user
        // returns.
        if (Utils.isNetworkAvailable(context)) {
            //r=3&u=CODICEUTENTE
            String request = "r=3&u=" + username;
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));
            client.post(Constants.URL, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.isNull("error")) {
                            // setRanking writes into tvPunteggio and tvPosizione of activity_main.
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
