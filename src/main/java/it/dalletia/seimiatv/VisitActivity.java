/*
 * Lists shares for the current user with endless scrolling, and opens VisitActivity2 for a tapped
 * row. onResume sends the encrypted request r=8 for page 0 and builds a fresh SharedAdapter.
 * onScroll requests the next page numbers and appends them. The paging fields currentPage,
 * previousTotal and loading link the two paths, as in the ranking screen. Responses without an
 * "error" also update the score and position through setRanking.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Class.Share;
import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.SharedAdapter;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitActivity extends BaseActivity implements AbsListView.OnScrollListener {

    private ListView listView;
    private Intent intent;
    private SharedAdapter adapter;
    /**
     * Rows left below the visible window that trigger the next request.
     */
    private int visibleThreshold = 5;
    /**
     * Page number sent as "p"; onScroll raises it each time a page has been added to the list.
     */
    private int currentPage = 0;
    /**
     * Row count at the last page arrival, compared with totalItemCount to detect that new rows
     * came in.
     */
    private int previousTotal = 0;
    /**
     * Starts true so that the rows loaded by onResume count as page 0 arriving and move
     * currentPage to 1.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);
        this.context = this;
        this.client = new AsyncHttpClient();
        initialize();
        this.listView = (ListView)findViewById(R.id.lvShared);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter rows are Share objects. Only the id is passed on, as a string under
                // "ID_SHARE", and VisitActivity2 uses it to fetch the details itself.
                Share s = (Share)parent.getItemAtPosition(position);
                intent = new Intent(getBaseContext(), VisitActivity2.class);
                intent.putExtra("ID_SHARE", String.valueOf(s.id));
                startActivity(intent);
            }
        });
        this.listView.setOnScrollListener(this);
    }

    protected void onResume() {
        super.onResume();
        // Without a network connection, nothing happens and the existing list is kept.
        if(Utils.isNetworkAvailable(this.context)){
            String request = "r=8&u=" + this.username + "&p=0";
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));
            this.waitDialog = ProgressDialog.show(this.context, "Scaricamento dati", "Attendere prego...", true);
            this.client.post(Constants.URL, params, new ApiResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    try {
                        if (jsonObject.isNull("error")) {
                            // Score and position are only updated when "error" is null. Reading
                            // "items" afterwards still throws if an error reply lacks it.
                            setRanking(jsonObject.getString("punteggio"), jsonObject.getString("posizione"));
                        }
                        // Each entry in "items" sits under its index as a string key, and its own
                        // fields sit under the keys "0" to "4". For example, "0" holds the int id
                        // and "3" the image value.
                        JSONObject tmp = jsonObject.getJSONObject("items");
                        // An empty reply keeps whatever adapter is already attached.
                        if (tmp.length() == 0) {
                            waitDialog.dismiss();
                        } else {
                            List<Share> items = new ArrayList<>();
                            for (int i = 0; i < tmp.length(); i++) {
                                JSONObject value = tmp.getJSONObject(String.valueOf(i));
                                Share share = new Share();
                                share.id = value.getInt("0");
                                share.data = value.getString("1");
                                share.username = value.getString("2");
                                share.image = value.getString("3");
                                share.punteggio = value.getString("4");
                                items.add(share);
                            }
                            // Resets paging before attaching the new adapter, so a return to this
                            // screen starts again from page 0 with fresh rows.
                            currentPage = 0;
                            previousTotal = 0;
                            loading = true;
                            adapter = new SharedAdapter(context, R.layout.list_item, items);
                            listView.setAdapter(adapter);
                            waitDialog.dismiss();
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
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When the row count has risen above previousTotal, an awaited page has landed. The next
        // request may be made, and its page number is advanced by one.
        if(this.loading && totalItemCount > this.previousTotal) {
            this.loading = false;
            this.previousTotal = totalItemCount;
            ++this.currentPage;
        }

        // Fetch the next page when the end of the list is close
        if(!this.loading && totalItemCount - visibleItemCount <= this.visibleThreshold + firstVisibleItem) {
            // Condition example: 30 rows with 8 visible triggers once firstVisibleItem reaches 17,
            // because 30 - 8 <= 5 + 17.
            try {
                if(!Utils.isNetworkAvailable(context)){
                    // Leaving here skips loading = true, so the next scroll callback tries again.
                    return;
                }
                String request = "r=8&u=" + this.username + "&p=" + this.currentPage;
                RequestParams params = new RequestParams();
                params.put("t", ApiCrypter.encrypt(request));
                // Replaces the inherited waitDialog reference; each handler dismisses the dialog
                // that was current when its reply arrived.
                this.waitDialog = ProgressDialog.show(this.context, "Scaricamento dati", "Attendere prego...", true);
                this.client.post(Constants.URL, params, new ApiResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        try {
                            if (jsonObject.isNull("error")) {
                                setRanking(jsonObject.getString("punteggio"), jsonObject.getString("posizione"));
                            }
                            JSONObject tmp = jsonObject.getJSONObject("items");
                            if (tmp.length() == 0) {
                                waitDialog.dismiss();
                            } else {
                                List<Share> items = new ArrayList<>();
                                for (int i = 0; i < tmp.length(); i++) {
                                    JSONObject value = tmp.getJSONObject(String.valueOf(i));
                                    Share share = new Share();
                                    share.id = value.getInt("0");
                                    share.data = value.getString("1");
                                    share.username = value.getString("2");
                                    share.image = value.getString("3");
                                    share.punteggio = value.getString("4");
                                    items.add(share);
                                }
                                // Adds the new page after the rows already shown, using the
                                // adapter that onResume created.
                                adapter.addAll(items);
                                adapter.notifyDataSetChanged();
                                waitDialog.dismiss();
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
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set as soon as a request is sent, so further scroll callbacks do nothing until the
            // list grows. An empty page therefore stops all further requests.
            loading = true;
        }
    }

}
