/*
 * Receives push messages, logs their notification and data parts, and relays data messages inside
 * the app. Only a message with a non-empty data map is relayed. Its title, message and newsUrl
 * values go into a local broadcast with the action "notificationAlert", which reaches only
 * receivers registered in this process. Notification-only messages are logged and go no further.
 */
package it.genova.amt.app.helpers;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NotificationHelper extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Push Notification", "Notification received");

        // Check if message contains a notification payload.
        Log.d("Push Notification", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification()!= null){
            Log.d("Push Notification", "Title: " + remoteMessage.getNotification().getTitle());
            Log.d("Push Notification", "Body: " + remoteMessage.getNotification().getBody());
        }

        if (!remoteMessage.getData().isEmpty()) {
            Map<String, String> params = remoteMessage.getData();
            Log.d("Push Notification", "Notification with data");
            for(String key : params.keySet() ) {
                // Logs each key and value pair, printing NULL for a key mapped to null.
                Log.d("Push Notification", key + " : " + (params.get(key) != null ? params.get(key) : "NULL"));
            }
            // A key absent from the data map yields a null extra; no value is checked before the
            // broadcast.
            String title = params.get("title");
            String message = params.get("message");
            String newsUrl = params.get("newsUrl");
            Intent alertIntent = new Intent("notificationAlert");
            alertIntent.putExtra("title", title);
            alertIntent.putExtra("message", message);
            alertIntent.putExtra("newsUrl", newsUrl);
            LocalBroadcastManager.getInstance(this).sendBroadcast(alertIntent);

        }
    }

    /**
     * A refreshed registration token is received here but neither stored nor sent.
     */
    @Override
    public void onNewToken(String token) {
    }
}
