/*
 * Supplies a home-screen collection widget with one row per favourite stop read from
 * DatabaseHelper. The list is read in the constructor and again in onDataSetChanged. Each row
 * shows the custom name when it is set, otherwise the stop name, with the address below. Tapping a
 * row fills in the stop code under MainWidget.stopIdExtra, which the platform merges into the
 * widget's pending-intent template.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import it.genova.amt.app.MainWidget;
import it.genova.amt.app.R;

import java.util.ArrayList;
import java.util.List;

import app.amt.DatabaseHelper;

import app.transit.Stop;

public class FavoriteStopsWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Starts empty, so getCount returns 0 if the first read fails.
     */
    private List<Stop> stops = new ArrayList<>();
    private Context context;

    public FavoriteStopsWidgetFactory(Context ctx) {
        context = ctx;

        // A failed read leaves the list empty.
        DatabaseHelper database = new DatabaseHelper(context);
        try {
            stops = database.getFavoriteStops();
        } catch (Exception e) {
            Log.e("Widget", "Impossibile recuperare fermate preferite per database error");
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the platform show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Stop fermata = stops.get(position);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.main_widget_row);

        // A custom name, when present and non-empty, takes the place of the stop name.
        if (fermata.getCustomName() != null && !fermata.getCustomName().isEmpty()) {
            view.setTextViewText(R.id.txtFermata, fermata.getCustomName());
        } else {
            view.setTextViewText(R.id.txtFermata, fermata.getName());
        }

        view.setTextViewText(R.id.txtDirezione, fermata.getAddress());

        Bundle viewExtra = new Bundle();
        viewExtra.putString(MainWidget.stopIdExtra, fermata.getCode());

        Intent viewIntent = new Intent();
        viewIntent.putExtras(viewExtra);
        view.setOnClickFillInIntent(R.id.fermata, viewIntent);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply row positions, consistent with hasStableIds returning false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        DatabaseHelper database = new DatabaseHelper(context);
        try {
            // If the read fails, the previous list is kept.
            stops = database.getFavoriteStops();
        } catch (Exception e) {
            Log.e("Widget", "Impossibile recuperare fermate preferite per database error");
        }
    }

}
