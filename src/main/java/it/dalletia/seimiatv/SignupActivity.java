/*
 * Collects a username and password, checks them locally, and after the user accepts a rules dialog
 * sends them to the server to either sign up or sign in, depending on which button was pressed.
 * Both buttons go through checkLaw, which validateUserPassword gates. The dialog's Ok handler
 * chains two POSTs to Constants.URL. The first is encrypted into the single "t" parameter and
 * returns the username and guid, which Utils.updateSignup stores. The second sends the username
 * and GCM id with r=1, and only then does close() replace this screen with MainActivity.
 */
package it.dalletia.seimiatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity  extends Activity {

    private static final String TAG = "SignupActivity";
    /**
     * One client is reused by both chained requests in checkLaw, including the nested one sent
     * from inside the first response handler.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    // Layout
    private Context context;
    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Kept so the dialog builder and the HTTP callbacks, which run inside anonymous classes,
        // can pass this activity as their Context.
        this.context = this;
        this.etUsername = (EditText)findViewById(R.id.etUsername);
        this.etPassword = (EditText)findViewById(R.id.etPassword);
        Button btnSignup = (Button) findViewById(R.id.btnSignup);

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true makes checkLaw send r=2 in the encrypted request; the sign-in button below
                // passes false, giving r=0.
                checkLaw(true);
            }
        });

        Button btnSignin = (Button) findViewById(R.id.btnSignin);

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLaw(false);
            }
        });

    }

    /**
     * Returns silently when there is no network; when validation fails, validateUserPassword has
     * already shown its own message. The field values are read here, before the dialog opens, so
     * the request uses what was typed at the moment of the tap.
     */
    private void checkLaw(final boolean signup){
        if(!Utils.isNetworkAvailable(this.context) || !validateUserPassword()){
            return;
        }

        final String username = this.etUsername.getText().toString();
        final String password = this.etPassword.getText().toString();

        AlertDialog.Builder alert = new AlertDialog.Builder(this.context);

        alert.setMessage("Accedendo al sistema, accetti il regolamento riportato sul sito web e visibile in ogni momento cliccando sul pulsante i");
        alert.setTitle("Regolamento");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The plain request is key=value pairs joined by '&'; for a signup by "abcdefgh"
                // it starts "r=2&u=abcdefgh&p=". The values are not escaped, but validation limits
                // both fields to lowercase letters and digits, so they cannot contain '&' or '='.
                String request = "r=" + (signup ? "2" : "0") + "&u=" + username + "&p=" + password + "&i=" + Utils.getGCMID(SignupActivity.this.context);
                RequestParams params = new RequestParams();
                params.put("t", ApiCrypter.encrypt(request));
                client.post(Constants.URL, params ,new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        // A non-null "error" means the server refused: its message is shown and
                        // this screen stays open so the user can retry.
                        if (!jsonObject.isNull("error")) {
                            try {
                                Utils.dialogBox(context, jsonObject.getString("error"), false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // The username returned by the server, not the typed one, is
                                // stored and sent in the second request.
                                String username = jsonObject.getString("username");
                                String guid = jsonObject.getString("guid");
                                // Credentials are saved before the second request, so they stay
                                // stored even if that request then fails.
                                Utils.updateSignup(context, guid, username, password);
                                // Unlike the first request, these fields go out as separate
                                // unencrypted parameters with no "t" wrapper.
                                RequestParams params = new RequestParams();
                                params.put("u", username);
                                params.put("i", Utils.getGCMID(context));
                                params.put("r", "1");
                                client.post(Constants.URL, params, new ApiResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                        try {
                                            // If "result" is missing, getBoolean throws and the
                                            // catch below still calls close(), so only an explicit
                                            // false is treated as a failure.
                                            if (!jsonObject.getBoolean("result")) {
                                                Log.i(TAG, "Error connection");
                                                Utils.showFinalDialog(context, "Impossibile aggiornare le credenziali");
                                                SignupActivity.this.finish();
                                                return;
                                            } else {
                                                close();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            close();
                                        }
                                    }
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        Log.i(TAG, "Error connection");
                                        Utils.showFinalDialog(context, "Impossibile aggiornare le credenziali");
                                        SignupActivity.this.finish();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failure of the first request shows the dialog but does not finish this
                        // activity, unlike a failure of the second request above.
                        Log.i(TAG, "Error connection");
                        Utils.showFinalDialog(context, "Impossibile aggiornare le credenziali");
                    }
                });
            }
        });

        // A null listener means "No" only dismisses the dialog, and nothing is sent.
        alert.setNegativeButton("No", null);

        final AlertDialog alertDialog = alert.create();
        // Both touch-outside and back are disabled, so the dialog closes only through Ok or No.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Checks the username first and then the password, stops at the first failure and shows
     * exactly one message. The pattern is anchored at both ends, so find() succeeds only when the
     * whole string is lowercase letters or digits. For example, "abc" fails the length check, and
     * "Abcdefgh" has length 8 but fails the pattern because of the capital A.
     */
    private boolean validateUserPassword(){
        Pattern pattern = Pattern.compile("^[a-z0-9]+$");
        String username = this.etUsername.getText().toString();
        String password = this.etPassword.getText().toString();
        boolean valid;
        if ((username.matches("")) || (username.length() < 8)) {
            Utils.dialogBox(this, "Inserire una username valida di almeno 8 caratteri", false);
            valid = false;
        }else {
            Matcher matcher = pattern.matcher(username);
            if (matcher.find()) {
                if ((password.matches("")) || (password.length() < 8)) {
                    Utils.dialogBox(this, "Inserire una password valida di almeno 8 caratteri", false);
                    valid = false;
                } else {
                    matcher = pattern.matcher(password);
                    if(matcher.find()){
                        valid = true;
                    } else {
                        valid = false;
                        Utils.dialogBox(this, "Caratteri non ammessi. La password deve essere minuscola, senza spazi e senza punteggiatura", false);
                    }
                }
            }else {
                valid = false;
                Utils.dialogBox(this, "Caratteri non ammessi. La username deve essere minuscola, senza spazi e senza punteggiatura", false);
            }
        }
        return valid;
    }

    /**
     * finish() and startActivity() both take effect after this method returns, so MainActivity
     * still starts even though finish() is called first.
     */
    private void close(){
        Intent intent = new Intent(this, MainActivity.class);
        this.finish();
        this.startActivity(intent);
    }
}
