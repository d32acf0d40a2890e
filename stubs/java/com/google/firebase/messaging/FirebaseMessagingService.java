// Stand-in for Firebase Cloud Messaging's service: pushes come from Google's servers, which can't
// be reached here. A run hands a push to the app by starting the service with an intent whose
// extras are the message (data keys, "from", "google.message_id", "gcm.notification.title"/"body").
// A push with a notification part that arrives while no screen of the app is in front is posted
// as a notification whose tap opens the app's launch screen with the push's extras; any other
// push goes to onMessageReceived.
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.provider.FirebaseInitProvider;

public abstract class FirebaseMessagingService extends Service {
    private static final String CHANNEL = "push";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            RemoteMessage message = new RemoteMessage(extras);
            if (message.getNotification() != null && !FirebaseInitProvider.inFront()) {
                post(message.getNotification(), extras);
            } else {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void post(RemoteMessage.Notification notification, Bundle extras) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName()).putExtras(extras);
        int id = (int) SystemClock.uptimeMillis();
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
