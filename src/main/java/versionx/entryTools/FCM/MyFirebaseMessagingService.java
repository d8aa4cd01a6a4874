/*
 * Turns incoming push messages into a system notification and keeps the device's push token
 * recorded. When a message arrives with data, its "msg" value becomes the notification title.
 * Tapping the notification opens either the maintenance screen or the staff login screen,
 * depending on a stored flag. When the token is refreshed, it is saved to the "device_sp"
 * preferences and passed to CommonMethods.updateToken.
 */
package versionx.entryTools.FCM;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import versionx.entryTools.Activity.Maintenance.MaintenanceActivity;
import versionx.entryTools.Activity.Maintenance.StaffLogInActivity;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only messages with a non-empty data map produce a notification. If the data has no "msg"
        // key, null is passed on and the notification has no title text.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Message data payload: ", " " + remoteMessage.getData());
            System.out.println("FCMMessage Received"+System.currentTimeMillis());
            sendNotification(remoteMessage.getData().get("msg"));
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d("New Token", "Refreshed token: " + s);
        sendRegistrationToServer(s);

    }
    /**
     * Saves the token under "firebase_token" in "device_sp", then hands it to
     * CommonMethods.updateToken so the stored copy and the remote copy get the same value.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences deviceSp = getSharedPreferences("device_sp", MODE_PRIVATE);
        SharedPreferences sharedPreferences = getSharedPreferences("LoginSp", MODE_PRIVATE);
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = deviceSp.edit();
        editor.putString("firebase_token", token).apply();
        CommonMethods.updateToken(getApplicationContext(),token);
    }

    private void sendNotification(String message) {
        SharedPreferences maintenance_sp = getSharedPreferences("maintenance_sp", MODE_PRIVATE);
        Intent intent;
        // "maintenance_login" defaults to false, so until that flag is set the tap leads to
        // StaffLogInActivity.
        if (maintenance_sp.getBoolean("maintenance_login", false))
            intent = new Intent(this, MaintenanceActivity.class);
        else
            intent = new Intent(this, StaffLogInActivity.class);
        // These extras describe two tabs, "Asset" and "Service Logs", plus menu and open hints for
        // whichever activity is launched. Both targets get the same set of extras.
        intent.putExtra("tab1", "Asset");
        intent.putExtra("tab2", "Service Logs");
        intent.putExtra("tabCount", 2);
        intent.putExtra("menuSelected", "Maintenance");
        intent.putExtra("open", "list");
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are finished rather than a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means this PendingIntent can be sent only once. Android 12+
        // also requires a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title carries the whole message, and there is no separate content text. Auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(Build.VERSION.SDK_INT >= 26 ? R.drawable.app_icon3 : R.drawable.notif)
                        .setContentTitle(message)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(defaultSoundUri)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.yellow))
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so this can run on every
            // message. Android keeps the importance the existing channel already has.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Service",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.setChannelId(channelId);
        }
        // The id is always 1, so each new message replaces the previous notification instead of
        // adding another one.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
