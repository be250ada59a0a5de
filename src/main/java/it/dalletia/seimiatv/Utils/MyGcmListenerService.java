/*
 * Receives Google Cloud Messaging push messages and turns each non-empty one into a system
 * notification. Messages sent to a topic get an expandable big-text notification that shows the
 * message itself. Other messages get a plain notification whose tap opens EventActivity, passing
 * along the username, message and action values. Both paths post under the same notification id,
 * so a new notification replaces whichever one is still showing.
 */
package it.dalletia.seimiatv.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import it.dalletia.seimiatv.EventActivity;
import it.dalletia.seimiatv.R;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key-value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Read before the emptiness check so it can be logged; it is null when the bundle has no
        // message key.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // An empty bundle produces no notification; senders starting with /topics/ are topic
        // broadcasts and get the long form.
        if (!data.isEmpty()) {
            if (from.startsWith("/topics/"))
                sendLongNotification(message);
            else
                sendNotification(data);
        }
    }

    /**
     * Shows the full message in big-text style; unlike sendNotification it sets no content intent,
     * so tapping opens no screen.
     */
    private void sendLongNotification(String message)
    {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_game)
                .setContentTitle("Il gioco della vita")
                .setContentText("Qualcosa è successo...")
                .setAutoCancel(true)
                .setSound(defaultSoundUri);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        // The collapsed view keeps the fixed content text; the received message appears only when
        // the notification is expanded.
        bigText.bigText(message);
        bigText.setBigContentTitle("Il gioco della vita");
        bigText.setSummaryText("Comunicazione importante");
        notificationBuilder.setStyle(bigText);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is also used by sendNotification, so either kind replaces the one posted before it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param data GCM message received.
     */
    private void sendNotification(Bundle data) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent (Intent.ACTION_MAIN);
        intent.setClass(this, EventActivity.class);
        // Clear-top plus single-top reuse an existing EventActivity instead of stacking a new one;
        // new-task is required when an activity is started from outside an activity context.
        intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Values are copied from the bundle as they are; a missing key yields a null extra.
        intent.putExtra("username", data.getString("username"));
        intent.putExtra("message", data.getString("message"));
        intent.putExtra("action", data.getString("action"));
        // The same request code on every call makes the system reuse one PendingIntent, whose
        // extras FLAG_UPDATE_CURRENT replaces with the newest message; FLAG_ONE_SHOT lets it be
        // sent only once.
        PendingIntent sender = PendingIntent.getActivity(this, 192839, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_game)
                .setContentTitle("Il gioco della vita")
                .setContentText("Qualcosa è successo...")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(sender);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
