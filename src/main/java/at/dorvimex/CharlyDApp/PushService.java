/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token overwrites PushReg.txt.
 * Each incoming message is appended to Nachrichten.txt as "time, tab, title, tab, text" and then
 * posted as a notification that reopens MainActivity with the extra Move=message.
 */
package at.dorvimex.CharlyDApp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import at.dorvimex.CharlyDApp.globals.GlobalMethods;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        ((GlobalMethods) getApplicationContext()).WriteFile("PushReg.txt", token, false);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Title and text come from the data payload. A missing key gives null, which string
        // concatenation writes as "null".
        String title = remoteMessage.getData().get("title"), text = remoteMessage.getData().get("text");
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
        ((GlobalMethods) getApplicationContext()).WriteFile("Nachrichten.txt", time + "\t" + title + "\t" + text + "\n", true);
        // The test shows MainActivity, started with Move=message, going on to open the message
        // list.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Move", "message");
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android. With request code 0 and
        // FLAG_UPDATE_CURRENT, every notification shares one PendingIntent whose extras are
        // refreshed. The notify id comes from the current time in milliseconds, so notifications
        // posted at different moments do not replace each other.
        Notification notification = new Notification.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify((int) System.currentTimeMillis(), notification);
    }
}
