/*
 * Shows a paged list of products and lets the user leave a phone number for one of them. onResume
 * fetches page 0 and installs a fresh ProductsAdapter. onScroll appends later pages as the list
 * nears its end, and a tap opens a dialog whose OK button sends the chosen product with the
 * number. Every request is a query string encrypted by ApiCrypter and posted as parameter "t" to
 * Constants.URL through the inherited client, with waitDialog shown between send and reply. The
 * page counters are shared: onResume resets them and onScroll advances them.
 */
package it.dalletia.seimiatv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Class.Product;
import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.ProductsAdapter;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsActivity extends BaseActivity implements AbsListView.OnScrollListener {

    // Variabili private
    private ProductsAdapter adapter;
    /**
     * Product last tapped in the list; kept in a field so the OK listener, which runs later, can
     * read its code and description.
     */
    private Product product;
    private ListView listView;

    // Impostazioni della paginazione
    private int visibleThreshold = 5;
    /**
     * Index of the next page onScroll will request. onResume sets it to 0 after page 0 arrives,
     * and the first scroll that sees the filled list moves it to 1.
     */
    private int currentPage = 0;
    /**
     * Item count recorded when the last page arrived; growth beyond it is the sign that a
     * requested page has been appended.
     */
    private int previousTotal = 0;
    /**
     * True while a page is awaited; onScroll clears it only once the list has grown past
     * previousTotal, so just one page is requested at a time.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        // Imposta il contesto
        context = this;

        // Inizializzazione comune
        initialize();

        // Recupera la lista
        listView = (ListView) findViewById(R.id.lvProducts);

        // Eventi della lista
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Memorizza il prodotto su cui si è cliccato
                product = (Product) parent.getItemAtPosition(position);

                // The whole dialog setup sits in one try; an exception is only printed and no
                // dialog appears.
                try {
                    // Apri la dialog per l'invio del numero
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    // Declared final so the OK listener can read the typed number after the dialog
                    // is shown.
                    final EditText edittext = new EditText(context);

                    alert.setMessage("Utilizzeremo il tuo numero di telefono solamente per la richiesta selezionata e non per altre offerte commerciali");
                    alert.setTitle("Inserisci numero di telefono");

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        // Nothing is sent when the field is empty or there is no network, and in
                        // both cases the dialog just closes. The request joins request type 13,
                        // the username, the product code, the description and the typed number as
                        // raw text into one string before encryption.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Se l'operatore ha inserito un numero di telefono
                            if (!edittext.getText().toString().equalsIgnoreCase("")) {
                                // Richiesta
                                String request = "r=13&u=" + username + "&c=" + product.code +
                                        "&d=" + product.description +
                                        "&p=" + edittext.getText().toString();

                                // Parametri
                                RequestParams params = new RequestParams();
                                params.put("t", ApiCrypter.encrypt(request));

                                if (Utils.isNetworkAvailable(context)) {
                                    // Stored in the inherited waitDialog so that every callback
                                    // below can dismiss it.
                                    waitDialog = ProgressDialog.show(context, "Condivisione", "Attendere prego...", true);

                                    // Effettua la richiesta
                                    client.post(Constants.URL, params, new ApiResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            try {
                                                waitDialog.dismiss();

                                                // Se c'è stato un errore, mostra il dialog di errore
                                                if (!response.isNull("error")) {
                                                    // Any non-null "error" key ends in the closing
                                                    // dialog; otherwise the server's "message" is shown,
                                                    // with "result" passed along to Utils.dialogBox.
                                                    Utils.showFinalDialog(context, "Errore nell'invio. La app si chiuderà");
                                                } else {
                                                    // Mostra il messaggio
                                                    Utils.dialogBox(context, response.getString("message"), response.getBoolean("result"));
                                                }
                                            } catch (JSONException e) {
                                                // Reached when "message" or "result" is missing or
                                                // has the wrong type.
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
                    });

                    // A null listener lets "No" simply close the dialog without sending anything.
                    alert.setNegativeButton("No",null);

                    alert.setView(edittext);

                    AlertDialog alertDialog = alert.create();
                    // With both flags off, back presses and outside taps are ignored, so only the
                    // two buttons close the dialog.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);

                    // Mostra la dialog
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnScrollListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without network nothing is fetched and the list keeps its current adapter. Page 0 is
        // always asked for here, so each return to the activity reloads the list from the start.
        if (Utils.isNetworkAvailable(context)) {
            // Richiesta
            String request = "r=12&u=" + username + "&p=0";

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
                            // Ranking is updated only when the reply has no "error" key; the items
                            // are parsed either way.
                            setRanking(response.getString("punteggio"),
                                    response.getString("posizione"));
                        }

                        // "items" is an object keyed "0", "1", … and read in index order; a
                        // missing index throws JSONException and leads to the closing dialog.
                        JSONObject tmp = response.getJSONObject("items");

                        // An empty page leaves the current adapter and the page counters
                        // untouched.
                        if (tmp.length() == 0) {
                            waitDialog.dismiss();
                        } else {
                            List<Product> items = new ArrayList<>();
                            Product p;

                            // Momorizza gli elementi scaricati
                            for (int i = 0; i < tmp.length(); i++) {
                                JSONObject value = tmp.getJSONObject(String.valueOf(i));

                                p = new Product();
                                p.code = value.getString("codice");
                                p.description = value.getString("descrizione");

                                items.add(p);
                            }

                            // La lista riparte dalla pagina 0
                            currentPage = 0;
                            previousTotal = 0;
                            loading = true;

                            // A new adapter replaces the old one instead of appending, so after
                            // each resume the list holds only page 0.
                            adapter = new ProductsAdapter(context, R.layout.list_item, items);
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
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Drives paging in two steps on every scroll callback: first it notices that an awaited page
     * has arrived, then it decides whether to request the next one.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Arrival check. Example: after page 0 installs 20 items, loading is true and 20 > 0, so
        // loading becomes false, previousTotal 20 and currentPage 1.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // Near-end test. With 20 items and 8 visible, a first visible index of 7 gives 12 <= 12
        // and sends a request; an index of 6 gives 12 <= 11 and does not.
        if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
            try {
                if (Utils.isNetworkAvailable(context)) {
                    // Richiesta
                    String request = "r=12&u=" + username + "&p=" + currentPage;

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

                                // An empty page does not grow the list, so loading stays true and
                                // no more pages are requested until onResume resets the counters.
                                if (tmp.length() == 0) {
                                    waitDialog.dismiss();
                                } else {
                                    List<Product> items = new ArrayList<>();
                                    Product p;

                                    // Momorizza gli elementi scaricati
                                    for (int i = 0; i < tmp.length(); i++) {
                                        JSONObject value = tmp.getJSONObject(String.valueOf(i));

                                        p = new Product();
                                        p.code = value.getString("codice");
                                        p.description = value.getString("descrizione");

                                        items.add(p);
                                    }

                                    // Appending raises totalItemCount, which the arrival check
                                    // picks up on the next scroll.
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
                    // Returns before loading is set, so the request is tried again on a later
                    // scroll.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when building or sending the request threw, which stops new requests until
            // the list grows or onResume reloads it.
            loading = true;
        }
    }
}
