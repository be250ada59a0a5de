/*
 * Robolectric tests for the home screen against the server that Steps prepares. After signup the
 * screen shows score and rank, and its buttons and drawer items start the expected activities.
 * Signing out clears the stored credentials and opens signup. An unknown user gets the error
 * dialog that closes the app. The options menu shows the secret code, and the info button opens
 * the help URL.
 */
package it.dalletia.seimiatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private MainActivity home() {
        // Waits until the position text is filled, so later assertions run after the screen has
        // shown the server's data.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TextView tvPosizione = main.findViewById(R.id.tvPosizione);
        Steps.waitFor(() -> tvPosizione.length() > 0);
        return main;
    }

    @Test
    public void homeShowsScoreAndPositionAndItsCardsOpenShareAndVisit() {
        Steps.signedUp();
        MainActivity main = home();

        // The exact rank depends on the other users already on the server, so the test only checks
        // that the position does not exceed the user count. A fresh signup starts at score 0.
        int position = Steps.server().users.size();
        assertEquals("0", ((TextView) main.findViewById(R.id.tvPunteggio)).getText().toString());
        assertTrue(Integer.parseInt(((TextView) main.findViewById(R.id.tvPosizione)).getText().toString()) <= position);

        main.findViewById(R.id.btnCondividere).performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnVisitare).performClick();
        assertEquals(VisitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorShowsTheClosingDialog() {
        Steps.server();
        // Stores credentials the server does not know, so loading the home fails. The message must
        // appear, and pressing Ok must finish the activity.
        Utils.updateSignup(RuntimeEnvironment.getApplication(), "nessuno", "sconosciuto", "x");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Utente sconosciuto", Steps.dialogMessage());
        Steps.waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.waitFor(main::isFinishing);
    }

    @Test
    public void drawerItemsOpenTheirScreensSignOutAndExit() {
        Steps.signedUp();
        MainActivity main = home();
        NavigationView nav = main.findViewById(R.id.nav_view);

        // items and screens are parallel arrays: the drawer item at index i must start the
        // activity at index i.
        int[] items = {R.id.nav_classifica, R.id.nav_classifica_annuale, R.id.nav_condividere,
                R.id.nav_visitare, R.id.nav_votare, R.id.nav_richieste};
        Class<?>[] screens = {RankingActivity.class, TotalRankingActivity.class, ShareActivity.class,
                VisitActivity.class, VotingActivity.class, ProductsActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Exit finishes its activity, so a second MainActivity is used for it. This keeps main
        // usable for the sign-out check that follows.
        MainActivity other = home();
        ((NavigationView) other.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(other.isFinishing());

        // Sign-out must both start SignupActivity and remove the stored username and guid, which
        // then read back as "".
        nav.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        assertEquals(SignupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Utils.getPrefValue(main, "username"));
        assertEquals("", Utils.getPrefValue(main, "guid"));
    }

    @Test
    public void optionsMenuShowsTheSecretCodeAndInfoOpensHelp() {
        Steps.signedUp();
        MainActivity main = home();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The dialog shows the stored guid in upper case.
        assertEquals("Il tuo codice segreto CUI è: " + Utils.getPrefValue(main, "guid").toUpperCase(), Steps.dialogMessage());

        main.findViewById(R.id.btnInfo).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Constants.HELP_URL, help.getDataString());
    }
}
