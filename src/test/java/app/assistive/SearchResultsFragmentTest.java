/*
 * Checks the home search on a started app: each query is typed into the home search box and the
 * test reads back the line names, the stop codes and any no-result text shown. The queries cover a
 * line prefix, a stop prefix, a sentence from which keywords are taken, and a query with no match.
 */
package app.assistive;

import static it.genova.amt.app.MainActivityTest.rows;
import static it.genova.amt.app.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.genova.amt.app.MainActivity;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.R;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {
    private MainActivity activity;

    /** Types the query in the home search box: the lines found, the stops found, and the no-result text. */
    private List<?> search(String query) {
        // Pops screens until home is on top, so each query starts from the home search box
        // whatever the previous query opened.
        while (!(screen(activity) instanceof HomeFragment)) {
            activity.onBackPressed();
        }
        ((SearchView) activity.findViewById(R.id.search)).setQuery(query, true);
        View results = screen(activity).requireView();
        TextView none = results.findViewById(R.id.noResultTextView);
        // The result is always three entries in a fixed order: line names, stop codes, then the
        // no-result text, or "" when that text is not visible. The assertions can then compare a
        // whole search in one equality.
        return List.of(rows(results.findViewById(R.id.busRecyclerView), R.id.lineName),
                rows(results.findViewById(R.id.stopsRecyclerView), R.id.stopID),
                none.getVisibility() == View.VISIBLE ? none.getText().toString() : "");
    }

    @Test
    public void findsLinesAndStopsByPrefixOrKeywordsAndSaysWhenNothingMatches() throws Exception {
        activity = MainActivityTest.start();

        // "Linea" limits the search to lines and "fermata" limits it to stops, so each of these
        // queries fills only one of the two lists.
        assertEquals(List.of(List.of("35"), List.of(), ""), search("Linea 35"));
        assertEquals(List.of(List.of(), List.of("0107"), ""), search("fermata corvetto"));
        // No prefix and nothing found as typed: the words that aren't common ones are searched.
        assertEquals(List.of(List.of("18"), List.of("0112"), ""), search("trova la fermata sarzano"));
        assertEquals(List.of(List.of(), List.of(), activity.getString(R.string.no_result_query)), search("xyz"));
    }
}
