/*
 * Static helpers shared across the app: one Volley request queue for every network client, the
 * device ANDROID_ID, a day/hour/minute duration formatter, an OK-only alert, push topic
 * subscription and a Bundle builder for line screens. Topic calls are asynchronous.
 * subscribeToTopic and unsubscribeFromTopic return at once, and the completion handler updates
 * AppPreferences and the analytics user property only when Firebase reports success.
 */
package app.amt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import it.genova.amt.app.R;

public class AppUtils {
    /**
     * Created lazily by getRequestQueue and then kept for the life of the process.
     */
    private static RequestQueue requestQueue;

    /*
    Restituisce la coda di richieste dell'app: una sola, con i suoi thread, per tutte le chiamate
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built from the application context so the single queue does not hold on to whichever
            // Activity asked first. The method is synchronized so that two threads cannot create
            // two queues.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    @SuppressLint("HardwareIds")
    /*
       Restituisce l'ANDROID_ID del dispositivo
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /*
    Formatta una durata di minuti
     */
    public static String formatDuration(int minuti, Context context)
    {
        // Splits the minutes into days, hours and the rest, appending each nonzero part with a
        // singular or plural string resource. Example: 1565 gives 1 day (1440), the remaining 125
        // gives 2 hours, and 5 minutes are left. Zero or negative input returns an empty string.
        String durata="";
        int days = minuti/1440;

        if (days > 0) {
            if (days > 1) {
                durata += String.format(context.getString(R.string.giorni), days);
            } else {
                durata += String.format(context.getString(R.string.giorno), days);
            }
            minuti = minuti%1440;
        }

        int hours = minuti/60;

        if (hours > 0) {
            if (hours > 1) {
                durata += String.format(context.getString(R.string.ore_biglietto), hours);
            } else {
                durata += String.format(context.getString(R.string.ora_biglietto), hours);
            }
            minuti = minuti%60;
        }

        if (minuti > 0) {
            // Minutes use one string for any count, unlike days and hours.
            durata += String.format(context.getString(R.string.minuti_biglietto), minuti);
        }

        return durata;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void showAlert(Context ctx, String title, String message) {
        // A null Context shows nothing instead of throwing.
        if (ctx!=null) {
            new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(ctx.getString(android.R.string.ok), (dialog, which) -> dismissDialog(dialog, which)).show();
        }
    }

    /**
     * On failure only a toast and a log line are produced and the stored flag keeps its old value.
     * On success the topic is recorded as subscribed both in preferences and as an analytics user
     * property.
     */
    private static void onSubscribeComplete(Context ctx, String topic, Task<Void> task) {
        if(!task.isSuccessful()) {
            Toast.makeText(ctx, "Impossibile completare l'operazione al momento. Riprova più tardi", Toast.LENGTH_LONG).show();
            Log.d("Push Notification", "Failed to subscribe to topic "+topic);
        }
        else {
            AppPreferences prefs=new AppPreferences(ctx);
            prefs.setTopicSubscribed(topic, true);

            Log.d("Push Notification", "Successfully subscribed to topic "+topic);

            AnalyticsLogger logger=new AnalyticsLogger(ctx);
            logger.setSubscriptionProperty(topic, true);
        }
    }

    public static void subscribeToTopic(Context ctx, String topic) {
        // Returns before Firebase finishes; the outcome is handled later by onSubscribeComplete.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(task -> onSubscribeComplete(ctx, topic, task));
    }

    /**
     * Mirror of onSubscribeComplete that records false on success.
     */
    private static void onUnsubscribeComplete(Context ctx, String topic, Task<Void> task) {
        if(!task.isSuccessful()) {
            Toast.makeText(ctx, "Impossibile completare l'operazione al momento. Riprova più tardi", Toast.LENGTH_LONG).show();
            Log.d("Push Notification", "Failed to unsubscribe to topic "+topic);
        }
        else {
            AppPreferences prefs=new AppPreferences(ctx);
            prefs.setTopicSubscribed(topic, false);

            Log.d("Push Notification", "Successfully unsubscribed to topic "+topic);
            AnalyticsLogger logger=new AnalyticsLogger(ctx);
            logger.setSubscriptionProperty(topic, false);
        }
    }

    public static void unsubscribeFromTopic(Context ctx, String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> onUnsubscribeComplete(ctx,topic, task));
    }

    /**
     * Readers of this Bundle must use the same keys; the line code is stored under "id".
     */
    public static Bundle createLineArguments(String lineCode, int header, int icona, boolean fermate, boolean percorso, boolean preferiti) {
        Bundle args = new Bundle();

        args.putString("id", lineCode);
        args.putInt("header", header);
        args.putInt("icona", icona);
        args.putBoolean("preferiti", preferiti);
        args.putBoolean("fermate", fermate);
        args.putBoolean("percorso", percorso);

        return args;
    }
}
