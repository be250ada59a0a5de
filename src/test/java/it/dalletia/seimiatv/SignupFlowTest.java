/*
 * Runs sign-up and sign-in end to end through SignupActivity against the local HTTP server from
 * ServerStandIn.running(). Steps.submit fills the form, presses a button and accepts the rules
 * dialog. Steps.waitFor then runs the main looper until the HTTP answer has started an activity or
 * shown a dialog. On success the tests compare the stored preferences with the server's user
 * record and open the next activity. On failure they read the error dialog and check that nothing
 * was started.
 */
package it.dalletia.seimiatv;

import static it.dalletia.seimiatv.Steps.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.dalletia.seimiatv.Utils.Utils;
import serverapi.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignupFlowTest {

    @Test
    public void signUpStoresTheAccountAndOpensTheHomeWithItsScore() {
        String username = Steps.newUsername();
        SignupActivity signup = Steps.submit(username, PASSWORD, true);
        // peekNextStartedActivity does not consume the intent, so Steps.next can still take it
        // below.
        Steps.waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);

        ServerStandIn.User user = Steps.server().users.get(username);
        // The guid in preferences must equal the one the server generated for this user, which
        // shows the server's answer was stored.
        assertEquals(user.guid, Utils.getPrefValue(RuntimeEnvironment.getApplication(), "guid"));
        assertEquals(username, Utils.getPrefValue(RuntimeEnvironment.getApplication(), "username"));
        assertTrue(signup.isFinishing());

        MainActivity main = Steps.next(signup, MainActivity.class);
        TextView tvPosizione = main.findViewById(R.id.tvPosizione);
        // The position text fills only once the main screen's own request returns. A new user has
        // no points, so the score is then "0".
        Steps.waitFor(() -> tvPosizione.length() > 0);
        assertEquals("0", ((TextView) main.findViewById(R.id.tvPunteggio)).getText().toString());
    }

    @Test
    public void signInWithAnExistingAccount() {
        String username = Steps.signedUp();
        // The account is first created through the app, then resetSignup is called, so the same
        // credentials can be sent again, this time with the sign-in button (false).
        Utils.resetSignup(RuntimeEnvironment.getApplication());

        SignupActivity signin = Steps.submit(username, PASSWORD, false);
        Steps.waitFor(() -> shadowOf(signin).peekNextStartedActivity() != null);

        assertEquals(Steps.server().users.get(username).guid, Utils.getPrefValue(RuntimeEnvironment.getApplication(), "guid"));
        Steps.next(signin, MainActivity.class);
    }

    @Test
    public void serverErrorsShowInADialogAndStayOnSignup() {
        String username = Steps.signedUp();

        // A second sign-up with a name that is already registered gets the server's error in a
        // dialog, and the screen neither starts another activity nor finishes.
        SignupActivity taken = Steps.submit(username, PASSWORD, true);
        assertEquals("Username già in uso", Steps.dialogMessage());
        assertNull(shadowOf(taken).peekNextStartedActivity());
        assertFalse(taken.isFinishing());

        // "sbagliata1" passes the local checks (10 lowercase letters and digits), so the request
        // reaches the server, which refuses the wrong password.
        SignupActivity wrong = Steps.submit(username, "sbagliata1", false);
        assertEquals("Username o password errati", Steps.dialogMessage());
        assertNull(shadowOf(wrong).peekNextStartedActivity());
    }
}
