/*
 * Covers the favourites screen. A line and a stop stored through DatabaseHelper appear in its two
 * lists. Renaming a stop refuses an empty name and keeps a valid one across reopening, and missing
 * tables show the no-results text. rename drives the edit dialog of the first stop row.
 */
package app.assistive;

import static it.genova.amt.app.MainActivityTest.rows;
import static it.genova.amt.app.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import app.amt.DatabaseHelper;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.R;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    /** Types the name in the rename dialog of the list's first stop and confirms it. */
    @SuppressWarnings("unchecked")
    private static void rename(RecyclerView stops, String name) {
        // The holder is created and bound by hand at position 0, so the rename does not depend on
        // the RecyclerView having laid out its rows.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) stops.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(stops, 0);
        adapter.bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.imgEdit).performClick();
        // The edit icon opens a platform AlertDialog, fetched as the latest one Robolectric
        // recorded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editCustomName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the confirm posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouriteLineAndStopShowAndARenameSticks() throws Exception {
        MainActivity activity = MainActivityTest.start();
        DatabaseHelper database = new DatabaseHelper(activity);
        // Favourites are written straight to the database before the screen is opened, so its
        // first load already has them.
        database.addFavoriteLine("35");
        database.addFavoriteStop("0107");

        activity.findViewById(R.id.preferiti).performClick();
        View favourites = screen(activity).requireView();
        RecyclerView stops = favourites.findViewById(R.id.stopsRecyclerView);
        assertEquals(List.of("35"), rows(favourites.findViewById(R.id.busRecyclerView), R.id.lineName));
        // Stop "0107" is listed under its name from the stop data, Corvetto.
        assertEquals(List.of("Corvetto"), rows(stops, R.id.stopName));

        // An empty name is refused with an error dialog, whose message is checked next.
        rename(stops, "");
        assertEquals(activity.getString(R.string.errore_nome_fermata),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        rename(stops, "Ufficio");
        // Leaving and reopening the screen reloads the lists, which shows the new name was stored.
        activity.onBackPressed();
        activity.findViewById(R.id.preferiti).performClick();
        assertEquals(List.of("Ufficio"), rows(screen(activity).requireView().findViewById(R.id.stopsRecyclerView), R.id.stopName));

        // Favourites that can't be read are shown as none.
        database.getWritableDatabase().execSQL("DROP TABLE FAV_LINES");
        database.getWritableDatabase().execSQL("DROP TABLE FAV_STOPS");
        activity.onBackPressed();
        activity.findViewById(R.id.preferiti).performClick();
        assertEquals(activity.getString(R.string.no_result_preferiti),
                ((TextView) screen(activity).requireView().findViewById(R.id.noResultTextView)).getText().toString());
    }
}
