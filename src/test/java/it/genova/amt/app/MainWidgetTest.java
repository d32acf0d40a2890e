/*
 * Robolectric test of the favourite-stops home-screen widget. It imports the data, adds two
 * favourite stops and renders the factory's rows into real views. It then clicks the second row
 * inside the widget's list and checks that the started intent opens the main activity on that
 * stop's detail screen. Last, it drops the favourites table and checks that a new factory then
 * reports no rows.
 */
package it.genova.amt.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import app.amt.DataImporter;
import app.amt.DatabaseHelper;
import app.timetable.StopDetailFragment;
import app.widget.FavoriteStopsWidgetFactory;

@RunWith(RobolectricTestRunner.class)
public class MainWidgetTest {
    /**
     * The test application context, shared by the database, the factory and the widget manager.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void widgetListsFavouriteStopsAndARowOpensItsStop() throws Exception {
        Waiting.run(() -> new DataImporter(context).checkAndImportData("old"));
        DatabaseHelper database = new DatabaseHelper(context);
        database.addFavoriteStop("0101");
        FavoriteStopsWidgetFactory factory = new FavoriteStopsWidgetFactory(context);
        // The factory exists before the second stop is added and renamed; only the
        // onDataSetChanged call below makes it pick up both changes.
        database.addFavoriteStop("0102");
        database.renameFavoriteStop("0102", "Casa");
        factory.onDataSetChanged();

        // The home screen's part: each row laid out as a child of the widget's list.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // The collection-child flag makes apply treat the row as an item of a list widget, so
            // click fill-in intents set on the row are kept.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(context, new FrameLayout(context)));
        }
        assertEquals(2, rows.size());
        // The first favourite was never renamed and its row reads "Caricamento"; the renamed one
        // shows "Casa".
        assertEquals("Caricamento", ((TextView) rows.get(0).findViewById(R.id.txtFermata)).getText().toString());
        assertEquals("Casa", ((TextView) rows.get(1).findViewById(R.id.txtFermata)).getText().toString());

        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(context));
        // createWidget inflates the widget's layout for the provider class, giving a real ListView
        // to host the rows.
        int id = widgets.createWidget(MainWidget.class, R.layout.main_widget);
        ListView list = widgets.getViewFor(id).findViewById(R.id.listFermate);
        // The rows are already applied views, so the adapter returns each one as it stands instead
        // of inflating.
        list.setAdapter(new ArrayAdapter<View>(context, 0, rows) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return getItem(position);
            }
        });
        // Laying the list out creates its child views; without it getChildAt(1) would return null.
        list.layout(0, 0, 480, 800);
        // The click on position 1 is recorded as a started activity, and the wait idles the looper
        // until the recording shows up.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Waiting.until(() -> shadowOf(context).peekNextStartedActivity() != null);

        Intent opened = shadowOf(context).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        StopDetailFragment stop = (StopDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The renamed stop's id "0102" reaches StopDetailFragment's arguments through the started
        // intent.
        assertEquals("0102", stop.requireArguments().getString("id"));

        database.getWritableDatabase().execSQL("DROP TABLE FAV_STOPS");
        // With the table gone, a fresh factory reports zero rows instead of failing.
        assertEquals(0, new FavoriteStopsWidgetFactory(context).getCount());
    }
}
