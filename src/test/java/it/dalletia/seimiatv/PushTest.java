/*
 * Tests MyGcmListenerService by starting it with an intent whose extras carry the push payload,
 * then reading what NotificationManager received. A message to a topic posts a notification with
 * the text as big text. A message with no data posts nothing. A direct message posts a
 * notification that opens EventActivity, which shows the sender, the upper-cased message, an icon
 * picked by the action, and the sender's score and position loaded from the server.
 */
package it.dalletia.seimiatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.dalletia.seimiatv.Utils.MyGcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Consegna il messaggio come farebbe il servizio push: gli extra dell'intent che avvia il servizio. */
    private static NotificationManager deliver(String from, String... keyValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        intent.putExtra("from", from);
        // keyValues is read in pairs, key then value, so it must have an even length.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // create followed by startCommand hands the intent to the service the way a system start
        // would.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void topicMessagePostsTheLongNotification() {
        NotificationManager manager = deliver("/topics/tutti", "message", "Domani doppi punti per tutti");

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Domani doppi punti per tutti", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void messageWithNoDataPostsNothing() {
        // A sender with no message extras must leave the notification list empty.
        assertTrue(shadowOf(deliver("12345")).getAllNotifications().isEmpty());
    }

    @Test
    public void directMessageOpensTheEventScreenWithItsData() {
        Steps.signedUp();
        String rival = Steps.newUsername();
        Steps.otherUser(rival);
        // Gives the rival a points entry worth 5, stamped with the current time, so the event
        // screen has a score of 5 to show.
        Steps.server().users.get(rival).points.add(new long[] {System.currentTimeMillis(), 5});
        // The server's own answer for the rival supplies the position that the event screen must
        // show.
        JSONObject expected = Steps.post("r=3&u=" + rival);

        EventActivity event = openNotification(deliver("12345", "username", rival, "message", "ti ha aiutato", "action", "add"));
        assertEquals(rival, ((TextView) event.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("TI HA AIUTATO", ((TextView) event.findViewById(R.id.tvMessage)).getText().toString());
        // Action add shows ic_help, and action sub shows ic_damage below.
        assertEquals(R.drawable.ic_help, iconOf(event));
        TextView tvPosizione = event.findViewById(R.id.tvPosizione);
        Steps.waitFor(() -> tvPosizione.length() > 0);
        assertEquals("5", ((TextView) event.findViewById(R.id.tvPunteggio)).getText().toString());
        assertEquals(expected.optString("posizione"), tvPosizione.getText().toString());

        EventActivity damage = openNotification(deliver("12345", "username", rival, "message", "ti ha tolto un punto", "action", "sub"));
        assertEquals(R.drawable.ic_damage, iconOf(damage));
    }

    private static EventActivity openNotification(NotificationManager manager) {
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent, so
        // starting EventActivity with it reproduces a tap on the notification.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(EventActivity.class, intent).setup().get();
    }

    private static int iconOf(EventActivity event) {
        // Returns the resource id the icon's drawable was created from.
        return shadowOf(((ImageView) event.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
    }
}
