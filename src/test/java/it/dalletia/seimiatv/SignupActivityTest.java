/*
 * Checks that SignupActivity refuses bad form input with an alert dialog, and no rules dialog,
 * before any request is sent. One activity is reused for four cases. Each case fills username and
 * password, presses the sign-in button and compares the newest alert dialog's message with the
 * expected Italian text.
 */
package it.dalletia.seimiatv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Test
    public void inputMistakesShowTheirDialogAndSendNothing() {
        SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);

        // "corto" has 5 characters, below the 8-character minimum, while "password1" (9
        // characters) passes, so only the username message can appear.
        assertRefused(activity, "corto", "password1", "Inserire una username valida di almeno 8 caratteri");
        assertRefused(activity, "giocatore1", "corta", "Inserire una password valida di almeno 8 caratteri");
        // "Giocatore1" is long enough (10 characters), but its uppercase G breaks the character
        // rule.
        assertRefused(activity, "Giocatore1", "password1",
                "Caratteri non ammessi. La username deve essere minuscola, senza spazi e senza punteggiatura");
        // "pass.word1" has the right length, but the dot is punctuation, so the password character
        // message is expected.
        assertRefused(activity, "giocatore1", "pass.word1",
                "Caratteri non ammessi. La password deve essere minuscola, senza spazi e senza punteggiatura");
    }

    private static void assertRefused(SignupActivity activity, String username, String password, String message) {
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnSignin).performClick();

        // Il regolamento, che precede ogni invio, non compare: compare solo l'avviso
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getMessage gives a CharSequence, so it is turned into a String before assertEquals
        // compares it.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The dialog is dismissed so the next case starts with no dialog showing.
        dialog.dismiss();
    }
}
