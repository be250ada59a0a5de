package it.dalletia.seimiatv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.Constants;
import serverapi.ServerStandIn;

/** Passi comuni dei test: il server sostituto, l'attesa delle risposte, i dialoghi. */
final class Steps {

    static final String PASSWORD = "segreta123";

    static ServerStandIn server() {
        try {
            return ServerStandIn.running();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Una richiesta al server come la manda la app (t cifrato), per preparare ciò che altri utenti hanno fatto. */
    static JSONObject post(String query) {
        server();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.URL).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("t=" + URLEncoder.encode(ApiCrypter.encrypt(query), "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Un altro utente, registrato dal server; ne restituisce il codice (guid). */
    static String otherUser(String username) {
        try {
            return post("r=2&u=" + username + "&p=" + PASSWORD + "&i=").getString("guid");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String newUsername() {
        return "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 9);
    }

    /** Le risposte HTTP arrivano sul looper principale: lo esegue finché la condizione vale. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Nessuna risposta in tempo");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** L'ultimo dialogo mostrato che non sia un'attesa. */
    static AlertDialog waitForDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(waitForDialog()).getMessage().toString();
    }

    /** Compila il modulo di SignupActivity, preme il pulsante e accetta il regolamento. */
    static SignupActivity submit(String username, String password, boolean signup) {
        server();
        SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(signup ? R.id.btnSignup : R.id.btnSignin).performClick();
        AlertDialog rules = waitForDialog();
        assertEquals("Regolamento", shadowOf(rules).getTitle().toString());
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /** Un nuovo utente registrato dalla app: ne resta l'account memorizzato. */
    static String signedUp() {
        String username = newUsername();
        SignupActivity activity = submit(username, PASSWORD, true);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivity();
        return username;
    }

    /** Avvia l'attività che la schermata ha chiesto di aprire, come fa Android. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
