/*
 * Shows a ranking of users that loads more rows as the user scrolls. onResume requests page 0 with
 * the encrypted request r=16 and builds a new RankingAdapter. onScroll requests the following
 * pages and appends them to that same adapter. Both paths share the paging fields: onResume resets
 * them, and onScroll advances currentPage each time the list grows. Each response without an
 * "error" also passes the returned score and position to setRanking. The SearchView listener
 * methods do nothing.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Class.User;
import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.RankingAdapter;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalRankingActivity extends BaseActivity implements SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

    private SearchView search;
    private ListView listView;
    private Intent intent;
    private RankingAdapter adapter;
    private String query = "";
    /**
     * How many rows may remain below the visible window before the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Page index sent as "p"; onResume always asks for 0, so onScroll's requests start at 1.
     */
    private int currentPage = 0;
    /**
     * Item count seen when the last page arrived; the list growing past it means a requested page
     * has been added.
     */
    private int previousTotal = 0;
    /**
     * true while a page is awaited. It starts true so that the first growth from 0 rows is counted
     * as page 0 arriving.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_ranking);
        this.context = this;
        // Assigned to an inherited field that both onResume and onScroll use for their requests.
        this.client = new AsyncHttpClient();
        initialize();
        this.listView = (ListView)findViewById(R.id.lvRanking);
        this.listView.setOnScrollListener(this);
    }

    protected void onResume() {
        super.onResume();
        // Offline, nothing is requested and the list keeps its current adapter.
        if(Utils.isNetworkAvailable(this.context)){
            String request = "r=16&u=" + this.username + "&p=0";
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));
            this.waitDialog = ProgressDialog.show(this.context, "Scaricamento dati", "Attendere prego...", true);
            this.client.post(Constants.URL, params, new ApiResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    try {
                        if (jsonObject.isNull("error")) {
                            // setRanking runs only when "error" is null, but "items" is read
                            // either way; if an error reply has no "items", the JSONException goes
                            // to the catch and shows the closing dialog.
                            setRanking(jsonObject.getString("punteggio"), jsonObject.getString("posizione"));
                        }
                        // "items" is an object keyed "0", "1", … rather than an array, so the loop
                        // looks up each index as a string key; a gap in the keys throws.
                        JSONObject tmp = jsonObject.getJSONObject("items");
                        // An empty first page leaves any existing adapter in place.
                        if (tmp.length() == 0) {
                            waitDialog.dismiss();
                        } else {
                            List<User> items = new ArrayList<User>();
                            for (int i = 0; i < tmp.length(); i++) {
                                JSONObject value = tmp.getJSONObject(String.valueOf(i));
                                User user = new User();
                                user.posizione = value.getInt("posizione");
                                user.username = value.getString("username");
                                user.punteggio = value.getInt("punteggio");
                                items.add(user);
                            }
                            // Reset before the new adapter is attached, so onScroll sees the count
                            // grow from 0 and moves to page 1. For example, with 20 rows: loading
                            // becomes false, previousTotal becomes 20 and currentPage becomes 1.
                            currentPage = 0;
                            previousTotal = 0;
                            loading = true;
                            adapter = new RankingAdapter(context, R.layout.list_item, items);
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

    /**
     * Returning false in both query callbacks leaves the SearchView's default handling in effect.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs when an awaited page has arrived. It clears loading and advances the page number
        // once per growth in row count.
        if(this.loading && totalItemCount > this.previousTotal) {
            this.loading = false;
            this.previousTotal = totalItemCount;
            ++this.currentPage;
        }

        // Fetch the next page when the end of the list is close
        if(!this.loading && totalItemCount - visibleItemCount <= this.visibleThreshold + firstVisibleItem) {
            // With 20 rows and 10 visible, 20 - 10 <= 5 + firstVisibleItem holds once the first
            // visible row is index 5 or later, and page currentPage is requested.
            try {
                if(!Utils.isNetworkAvailable(context)){
                    // This return skips the loading = true line below, so while offline every
                    // scroll callback checks the network again.
                    return;
                }
                String request = "r=16&u=" + this.username + "&p=" + this.currentPage;
                RequestParams params = new RequestParams();
                params.put("t", ApiCrypter.encrypt(request));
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
                                List<User> items = new ArrayList<User>();
                                for (int i = 0; i < tmp.length(); i++) {
                                    JSONObject value = tmp.getJSONObject(String.valueOf(i));
                                    User user = new User();
                                    user.posizione = value.getInt("posizione");
                                    user.username = value.getString("username");
                                    user.punteggio = value.getInt("punteggio");
                                    items.add(user);
                                }
                                // Appends to the adapter created by onResume instead of replacing
                                // it, so earlier pages stay in the list.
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
            // Blocks further requests until the list grows. If a page comes back empty, the count
            // never grows, loading stays true and no more pages are requested.
            loading = true;
        }
    }
}
