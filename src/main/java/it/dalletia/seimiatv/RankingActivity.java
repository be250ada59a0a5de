/*
 * Shows a paged user ranking and opens ActionActivity for the user tapped. onResume posts request
 * type 11 for page 0 and installs a fresh RankingAdapter. onScroll uses the same counters to
 * append later pages as the list nears its end. Requests are encrypted query strings sent as
 * parameter "t" to Constants.URL, with waitDialog shown until the reply is handled. The tap
 * handler makes no request and only passes the username on.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class RankingActivity extends BaseActivity implements SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

    // Variabili private
    private Intent intent;
    /**
     * Set in onResume and only appended to by onScroll; onScroll reaches the append only after the
     * list has items, by which time page 0 has set it.
     */
    private RankingAdapter adapter;
    private SearchView search;
    private ListView listView;
    private String query = "";

    // Impostazioni della paginazione
    private int visibleThreshold = 5;
    /**
     * Next page to request; reset to 0 in onResume and advanced by onScroll each time a page is
     * seen to arrive.
     */
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * True while a page is awaited, so at most one page request is in flight.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        // Imposta il contesto
        context = this;

        // Istanzia il client
        client = new AsyncHttpClient();

        // Inizializzazione comune
        initialize();

        // Recupera la lista
        listView = (ListView) findViewById(R.id.lvRanking);

        // Eventi della lista
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recupera l'elemento su cui si è cliccato
                User u = (User) parent.getItemAtPosition(position);

                //Chiama la seconda activity passandole il suo username
                intent = new Intent(context, ActionActivity.class);
                // The row's username is the only data handed to ActionActivity, under the key
                // "USERNAME".
                intent.putExtra("USERNAME", u.username);
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without network the list is left as it is; otherwise page 0 is always requested, so each
        // resume rebuilds the ranking from the top.
        if (Utils.isNetworkAvailable(context)) {
            // Richiesta
            String request = "r=11&u=" + username + "&p=0";

            // Parametri
            RequestParams params = new RequestParams();
            params.put("t", ApiCrypter.encrypt(request));

            waitDialog = ProgressDialog.show(context, "Scaricamento dati", "Attendere prego...", true);

            // Effettua la richiesta
            client.post(Constants.URL, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Se non c'è errore, aggiorna punteggio e posizione
                        if (response.isNull("error")) {
                            // Ranking is updated only when the reply carries no "error" key.
                            setRanking(response.getString("punteggio"),
                                    response.getString("posizione"));
                        }

                        // "items" is an object keyed by index "0", "1", …; a missing index throws
                        // JSONException and shows the closing dialog.
                        JSONObject tmp = response.getJSONObject("items");

                        // An empty page keeps the existing adapter and counters.
                        if (tmp.length() == 0) {
                            waitDialog.dismiss();
                        } else {
                            List<User> items = new ArrayList<>();
                            User user;

                            // Momorizza gli elementi scaricati
                            for (int i = 0; i < tmp.length(); i++) {
                                JSONObject value = tmp.getJSONObject(String.valueOf(i));

                                user = new User();
                                // posizione and punteggio are read with getInt, so a non-numeric
                                // value throws JSONException and ends in the closing dialog.
                                user.posizione = value.getInt("posizione");
                                user.username = value.getString("username");
                                user.punteggio = value.getInt("punteggio");

                                items.add(user);
                            }

                            // La lista riparte dalla pagina 0
                            currentPage = 0;
                            previousTotal = 0;
                            loading = true;

                            // Replaces the adapter rather than appending to it.
                            adapter = new RankingAdapter(context, R.layout.list_item, items);
                            listView.setAdapter(adapter);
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

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Arrival check. Example: with 15 items installed and previousTotal 0, loading becomes
        // false, previousTotal 15 and currentPage 1.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // Near-end test. With 15 items, 6 visible and first visible index 4: 9 <= 9, so page 1 is
        // requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
            try {
                if (Utils.isNetworkAvailable(context)) {
                    // Richiesta
                    String request = "r=11&u=" + username + "&p=" + currentPage;

                    // Parametri
                    RequestParams params = new RequestParams();
                    params.put("t", ApiCrypter.encrypt(request));

                    waitDialog = ProgressDialog.show(context, "Scaricamento dati", "Attendere prego...", true);

                    // Effettua la richiesta
                    client.post(Constants.URL, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // Se non c'è errore, aggiorna punteggio e posizione
                                if (response.isNull("error")) {
                                    setRanking(response.getString("punteggio"),
                                            response.getString("posizione"));
                                }

                                JSONObject tmp = response.getJSONObject("items");

                                // An empty page leaves the item count unchanged, so loading stays
                                // true and paging stops until the next resume.
                                if (tmp.length() == 0) {
                                    waitDialog.dismiss();
                                } else {
                                    List<User> items = new ArrayList<>();
                                    User user;

                                    // Momorizza gli elementi scaricati
                                    for (int i = 0; i < tmp.length(); i++) {
                                        JSONObject value = tmp.getJSONObject(String.valueOf(i));

                                        user = new User();
                                        user.posizione = value.getInt("posizione");
                                        user.username = value.getString("username");
                                        user.punteggio = value.getInt("punteggio");

                                        items.add(user);
                                    }

                                    // The appended rows raise totalItemCount, which the next
                                    // scroll's arrival check detects.
                                    adapter.addAll(items);
                                    adapter.notifyDataSetChanged();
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
                } else {
                    // Returns before loading is set, so a later scroll tries again.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when the request could not be built or sent, which blocks further requests
            // until the list grows.
            loading = true;
        }
    }
}
