/*
 * Hands each widget collection request a new FavoriteStopsWidgetFactory bound to the application
 * context; the intent is not read.
 */
package it.genova.amt.app.adapters.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.FavoriteStopsWidgetFactory;

public class MainWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new FavoriteStopsWidgetFactory(getApplicationContext()));
    }
}
