package it.dalletia.seimiatv.Utils;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

// Gestore delle risposte di ServerAPI.php: una richiesta senza risposta (o con un errore in JSON)
// arriva anch'essa a onFailure(..., String, Throwable), dove le schermate chiudono l'attesa e mostrano l'errore
public class ApiResponseHandler extends JsonHttpResponseHandler {

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
    }
}
