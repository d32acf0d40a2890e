/*
 * Home-screen widget provider. onUpdate binds each widget's stop list to MainWidgetService through
 * a remote adapter, makes the logo open SplashActivity, and installs a broadcast template for taps
 * on list rows. A row tap comes back to onReceive as the clickAction broadcast. onReceive then
 * opens MainActivity with the widget, stop and stopID extras, which MainActivity's onCreate reads
 * to show that stop's detail.
 */
package it.genova.amt.app;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import it.genova.amt.app.adapters.widget.MainWidgetService;

public class MainWidget extends AppWidgetProvider {
    /**
     * Extra key that onReceive reads to get the tapped stop's id.
     */
    public static String stopIdExtra = "stopID";
    /**
     * Action of the broadcast template set in onUpdate; onReceive acts only on intents with
     * exactly this action.
     */
    public static String clickAction = "clickonamtwidget";

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // A null stopId is still forwarded, and MainActivity then finishes instead of opening
            // a detail screen.
            if (intent.getAction().equals(clickAction)) {
                String stopId = intent.getStringExtra(stopIdExtra);
                Intent stopIntent = new Intent(context, MainActivity.class);
                stopIntent.putExtra("widget", true);
                stopIntent.putExtra("stop", true);
                stopIntent.putExtra("stopID", stopId);
                // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                // removes any activities above an existing MainActivity in the task.
                stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(stopIntent);
            }
        }
        // The base class still handles the intent, so standard widget broadcasts keep reaching
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }
    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("MainWidget.onUpdate","Widget onUpdate called");
        for (int appWidgetId : appWidgetIds) {
            // Creiamo un Intent per il RemoteViewsService
            Intent intent = new Intent(context, MainWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Aggiorna il layout del widget con RemoteViews
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_widget);
            // Each widget's list rows come from MainWidgetService through this intent, which
            // carries that widget's id.
            views.setRemoteAdapter(appWidgetId, R.id.listFermate, intent);
            Intent clickIntent = new Intent(context, MainWidget.class);
            clickIntent.setAction(clickAction);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
            {
                // From Android 12 on, a PendingIntent must declare its mutability. This one is
                // mutable so that list rows can merge their fill-in extras into the template.
                pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);
            }
            else
            {
                pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            views.setPendingIntentTemplate(R.id.listFermate, pendingIntent);

            Intent splashIntent = new Intent(context, SplashActivity.class);

            PendingIntent splashPendingIntent;
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S)
            {
                // The logo intent takes no fill-in, so it is created immutable from Android 12 on.
                splashPendingIntent = PendingIntent.getActivity(context, 0, splashIntent,PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                splashPendingIntent = PendingIntent.getActivity(context, 0, splashIntent,0);
            }
            views.setOnClickPendingIntent(R.id.logo, splashPendingIntent);

            // R.id.empty_view is shown in place of the list while the remote adapter has no rows.
            views.setEmptyView(R.id.listFermate, R.id.empty_view);

            // Passiamo il comando alla View
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
