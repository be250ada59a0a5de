/*
 * Shows the details of one share, chosen by the "ID_SHARE" extra that VisitActivity puts in the
 * launching intent. Each onResume sends the encrypted request r=9 with that id and fills the text
 * views and preview image from the reply's "item" object, whose fields are keyed "1" to "8". The
 * action button opens ActionActivity and passes the text shown in tvCode as "USERNAME".
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitActivity2 extends BaseActivity {

    // Layout
    private TextView tvData;
    private TextView tvCode;
    private TextView tvPhone;
    private TextView tvRank;
    private TextView tvAction;
    private TextView tvDetail;
    private ImageView ivPreview;
    private Button btnAction;

    /**
     * Re-read from the intent on every onResume. It stays "" when the intent has no extras.
     */
    private String ID_SHARE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit2);
        this.context = this;
        initialize();
        this.tvData = (TextView) findViewById(R.id.tvData);
        this.tvCode = (TextView) findViewById(R.id.tvCode);
        this.tvPhone = (TextView) findViewById(R.id.tvPhone);
        this.tvRank = (TextView) findViewById(R.id.tvRank);
        this.tvAction = (TextView) findViewById(R.id.tvAction);
        this.tvDetail = (TextView) findViewById(R.id.tvDetail);
        this.ivPreview = (ImageView) findViewById(R.id.ivPreview);
        this.btnAction = (Button) findViewById(R.id.btnAction);
        this.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActionActivity.class);
                // tvCode holds the reply's field "2". If tapped before the reply arrives, this
                // passes the layout's initial text.
                intent.putExtra("USERNAME", tvCode.getText().toString());
                startActivity(intent);
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Cleared first so that an intent without extras sends an empty id.
        this.ID_SHARE = "";
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.ID_SHARE = extras.getString("ID_SHARE");
        }
        // The request is built even when offline, but it is only sent after the network check
        // below.
        String request = "r=9&u=" + this.username + "&id=" + this.ID_SHARE;
        RequestParams params = new RequestParams();
        params.put("t", ApiCrypter.encrypt(request));
        if (Utils.isNetworkAvailable(this.context)) {
            this.waitDialog = ProgressDialog.show(this.context, "Scaricamento dati", "Attendere prego...", true);
            client.post(Constants.URL, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    try {
                        if (jsonObject.isNull("error")) {
                            setRanking(jsonObject.getString("punteggio"), jsonObject.getString("posizione"));
                        }
                        JSONObject item = jsonObject.getJSONObject("item");
                        // An empty "item" leaves the views with their previous contents.
                        if(item.length() == 0){
                            waitDialog.dismiss();
                            return;
                        } else {
                            // An empty image name skips Picasso, so the preview keeps its previous
                            // or layout image. Otherwise the name is appended to
                            // Constants.IMAGE_URL.
                            if (!item.getString("3").isEmpty()) {
                                Picasso.with(context).load(Constants.IMAGE_URL + item.getString("3")).into(ivPreview);
                            }
                            tvData.setText(item.getString("1"));
                            tvCode.setText(item.getString("2"));
                            // Empty phone and detail values are shown as "ND".
                            tvPhone.setText(item.getString("5").isEmpty() ? "ND" : item.getString("5"));
                            tvRank.setText(item.getString("4"));
                            // Fields "6" and "7" are joined with " - " into a single line.
                            tvAction.setText(item.getString("6") + " - " + item.getString("7"));
                            tvDetail.setText(item.getString("8").isEmpty() ? "ND" : item.getString("8"));
                            waitDialog.dismiss();
                        }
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
