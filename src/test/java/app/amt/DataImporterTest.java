/*
 * Checks under Robolectric that importing with the version read from stubs/data/version.txt
 * returns that same version and leaves the LINES table empty.
 */
package app.amt;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class DataImporterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The rows of a data file of the stand-in server. */
    public static List<String> rows(String name) throws Exception {
        // Drops blank lines and lines starting with "#", so comments and spacing in the data files
        // don't count as rows. The path is relative to the working directory.
        return Files.readAllLines(Paths.get("stubs/data", name)).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.toList());
    }

    /** The rows of a table of the app's database. */
    public static long count(Context context, String table) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void unchangedVersionDownloadsNothing() throws Exception {
        String version = rows("version.txt").get(0);

        // The value that Waiting.run returns from the importer call must equal the version passed
        // in.
        assertEquals(version, Waiting.run(() -> new DataImporter(context).checkAndImportData(version)));
        assertEquals(0, count(context, "LINES"));
    }
}
