/*
 * Keeps the app's transit data in a local SQLite database: lines, stops and the ordered stops of
 * each line variant, plus the user's favorite lines and stops. populateDatabase rebuilds the three
 * data tables from lists and a CSV reader, while the favorite tables are created only by onCreate
 * and extended by onUpgrade, so favorites survive a rebuild. Reads build SQL text with single
 * quotes doubled, run it with rawQuery, and turn rows into objects by column position through the
 * cursorTo methods. Those positions must match both the CREATE TABLE column order and the ToValues
 * methods. Public methods open the database themselves and close it before returning, and changes
 * to favorite stops tell the app widget to reload its list.
 */
package app.amt;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.opencsv.CSVReader;

import app.ui.ExpandableLineAdapter;

import it.genova.amt.app.MainWidget;
import it.genova.amt.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.transit.Journey;
import app.transit.Line;
import app.transit.Stop;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Pair of ID and Name columns returned by getLineNames.
     */
    public class IdName {
        public String id;
        public String name;
    }

    private static final String TAG = "DatabaseHelper";

    private static final String DATABASE_NAME = "AMT.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, and the
     * switch there needs a case for each older version that should be migrated.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Of these five tables, only the first three are dropped and recreated by populateDatabase.
     */
    private static final String LINES_TABLE = "LINES";
    private static final String STOPS_TABLE = "STOPS";
    private static final String LINES_STOPS_TABLE = "LINES_STOPS";
    private static final String FAV_LINES_TABLE = "FAV_LINES";
    private static final String FAV_STOPS_TABLE = "FAV_STOPS";

    private static final String ID = "ID";
    /**
     * NAME and LINE_NAME both name the same Name column, one used for stops and the other for
     * lines.
     */
    private static final String NAME = "Name";
    private static final String LINE_NAME = "Name";
    private static final String START_NAME = "Start";
    private static final String END_NAME = "End";
    private static final String CATEGORY = "Category";
    private static final String DESCRIPTION = "Description";
    private static final String LATITUDE = "Lat";
    private static final String LONGITUDE = "Lon";
    private static final String LINES = "Lines";
    private static final String MONITORED = "Monitored";
    private static final String CUSTOM_NAME = "CustomName";
    private static final String VARIANT_ID = "VariantID";
    private static final String STOP_ID = "StopID";
    private static final String POSITION = "Position";

    /**
     * Column order here fixes the positions 0 to 5 read by cursorToLine, and the favorite lines
     * table has the same layout so both share that mapper.
     */
    private static final String createLinesTable = String.format(
            "CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
            LINES_TABLE, ID, LINE_NAME, START_NAME, END_NAME, CATEGORY, DESCRIPTION
    );
    /**
     * Stop columns in the order cursorToStop reads them: 0 ID, 1 Name, 2 Description (the
     * address), 3 Lat, 4 Lon, 5 Lines, 6 Monitored.
     */
    private static final String createStopsTable = String.format(
            "CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s NUMBER, %s NUMBER, %s TEXT, %s TEXT)",
            STOPS_TABLE, ID, NAME, DESCRIPTION, LATITUDE, LONGITUDE, LINES, MONITORED
    );
    /**
     * The key spans all three columns, so a stop may appear more than once in one variant as long
     * as its Position differs; getVariantStops sorts by Position.
     */
    private static final String createLinesStopsTable = String.format(
            "CREATE TABLE %s (%s TEXT, %s TEXT, %s NUMBER, PRIMARY KEY (%s, %s, %s))",
            LINES_STOPS_TABLE, VARIANT_ID, STOP_ID, POSITION, VARIANT_ID, STOP_ID, POSITION
    );
    /**
     * Favorite stops put CustomName before Monitored, which is why cursorToFavStop reads Monitored
     * at index 7 instead of 6; the upgrade steps append the two columns in this same order.
     */
    private static final String createFavStopsTable = String.format(
            "CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s NUMBER, %s NUMBER, %s TEXT, %s TEXT, %s NUMBER)",
            FAV_STOPS_TABLE, ID, NAME, DESCRIPTION, LATITUDE, LONGITUDE, LINES, CUSTOM_NAME, MONITORED
    );
    private static final String createFavLinesTable = String.format(
            "CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
            FAV_LINES_TABLE, ID, LINE_NAME, START_NAME, END_NAME, CATEGORY, DESCRIPTION
    );

    /**
     * IF EXISTS lets dropTables run even when a table is absent.
     */
    private static final String dropLinesTable = String.format("DROP TABLE IF EXISTS %s", LINES_TABLE);
    private static final String dropStopsTable = String.format("DROP TABLE IF EXISTS %s", STOPS_TABLE);
    private static final String dropLinesStopsTable = String.format("DROP TABLE IF EXISTS %s", LINES_STOPS_TABLE);

    private static final String dropFavLinesTable = String.format("DROP TABLE IF EXISTS %s", FAV_LINES_TABLE);
    private static final String dropFavStopsTable = String.format("DROP TABLE IF EXISTS %s", FAV_STOPS_TABLE);

    /**
     * Used for localized error messages and for the widget refresh; notifyWidgetDataChanged
     * returns early when it is null.
     */
    private Context context;

    /**
     * The field-to-column pairing here must match the positions cursorToLine reads: code to ID,
     * name to Name, start to Start, end to End, category to Category, description to Description.
     */
    private ContentValues lineToValues(Line line) {

        ContentValues contentValues = new ContentValues();

        contentValues.put(ID, line.getCode());
        contentValues.put(LINE_NAME, line.getName());
        contentValues.put(START_NAME, line.getStart());
        contentValues.put(END_NAME, line.getEnd());
        contentValues.put(CATEGORY, line.getCategory());
        contentValues.put(DESCRIPTION, line.getDescription());

        return contentValues;
    }

    /**
     * Maps a stop to the STOPS layout. CustomName is not set, so a favorite stop inserted from
     * these values starts without a custom name.
     */
    private ContentValues stopToValues(Stop stop) {

        ContentValues contentValues = new ContentValues();

        contentValues.put(ID, stop.getCode());
        contentValues.put(NAME, stop.getName());
        contentValues.put(DESCRIPTION, stop.getAddress());
        contentValues.put(LATITUDE, stop.getLocation().latitude);
        contentValues.put(LONGITUDE, stop.getLocation().longitude);
        // Lines are stored as one string separated by comma and space: {"1", "18"} prints as "[1,
        // 18]" and is stored as "1, 18", which cursorToStop splits back on ", ".
        contentValues.put(LINES, Arrays.toString(stop.getLines()).replace("[", "").replace("]", ""));
        // Stored as 1 or 0; the readers treat only 1 as monitored.
        contentValues.put(MONITORED, stop.isMonitored() ? 1 : 0);

        return contentValues;
    }

    /**
     * Reads by position, so the cursor must come from SELECT * on LINES or FAV_LINES, or from
     * another query with the same column order.
     */
    private Line cursorToLine(Cursor cursor) {

        Line line = new Line();

        line.setCode(cursor.getString(0));
        line.setName(cursor.getString(1));
        line.setStart(cursor.getString(2));
        line.setEnd(cursor.getString(3));
        line.setCategory(cursor.getString(4));
        line.setDescription(cursor.getString(5));

        return line;
    }

    private Stop cursorToStop(Cursor cursor) {

        Stop stop = new Stop();

        stop.setCode(cursor.getString(0));
        stop.setName(cursor.getString(1));
        stop.setAddress(cursor.getString(2));
        stop.setLocation(new LatLng(cursor.getDouble(3), cursor.getDouble(4)));
        // An empty Lines value gives an array holding one empty string, not an empty array,
        // because String.split returns the whole input when it finds no separator.
        stop.setLines(cursor.getString(5).split(", "));
        stop.setMonitored(cursor.getInt(6) == 1);

        return stop;
    }

    /**
     * Same mapping as cursorToStop, but it also handles both favorite stop layouts, with or
     * without the CustomName column.
     */
    private Stop cursorToFavStop(Cursor cursor) {

        Stop stop = new Stop();

        stop.setCode(cursor.getString(0));
        stop.setName(cursor.getString(1));
        stop.setAddress(cursor.getString(2));
        stop.setLocation(new LatLng(cursor.getDouble(3), cursor.getDouble(4)));
        stop.setLines(cursor.getString(5).split(", "));

        // With 7 columns the Monitored flag sits at index 6 instead of 7, and the stop gets an
        // empty custom name.
        if (cursor.getColumnCount() < 8) { // Table without the CustomName column
            stop.setCustomName("");
            stop.setMonitored(cursor.getInt(6) == 1);
        } else {
            stop.setCustomName(cursor.getString(6));
            stop.setMonitored(cursor.getInt(7) == 1);
        }

        return stop;
    }

    /**
     * Doubles single quotes so the value can sit inside a '...' SQL literal: l'Aquila becomes
     * l''Aquila. The characters % and _ are left as they are, so they still act as wildcards
     * inside LIKE patterns.
     */
    private String escapeQuotes(String string) {
        return StringUtils.replace(string, "'", "''");
    }

    /**
     * Used for queries of four or more characters. It runs the three Name tests of the short query
     * and also looks for the query as a whole word in Start or End: between spaces, at the end, at
     * the start, or as the entire value ignoring case. For "Porto", "Via Porto" and "Porto Nord"
     * match but "Portofino" does not. The doubled %% becomes a single % after formatting.
     */
    private String buildLineSearchQuery(String queryString) {

        String query = escapeQuotes(queryString);

        return String.format(
                "SELECT * FROM %s WHERE %s = '%s' COLLATE NOCASE OR %s LIKE '%s/%%' OR %s = '6%s'" +
                        " OR %s LIKE '%% %s %%' OR %s LIKE '%% %s' OR %s LIKE '%s %%' OR %s = '%s' COLLATE NOCASE" +
                        " OR %s LIKE '%% %s %%' OR %s LIKE '%% %s' OR %s LIKE '%s %%' OR %s = '%s' COLLATE NOCASE",

                LINES_TABLE,
                LINE_NAME, query,
                LINE_NAME, query,
                LINE_NAME, query,
                START_NAME, query,
                START_NAME, query,
                START_NAME, query,
                START_NAME, query,
                END_NAME, query,
                END_NAME, query,
                END_NAME, query,
                END_NAME, query
        );
    }

    /**
     * Tests only Name: equal to the query ignoring case, starting with the query and a slash, or
     * equal to 6 followed by the query. For "1" this matches the names "1", "1/..." and "61".
     */
    private String buildShortLineSearchQuery(String queryString) {

        String query = escapeQuotes(queryString);

        return String.format(
                "SELECT * FROM %s WHERE %s = '%s' COLLATE NOCASE OR %s LIKE '%s/%%' OR %s = '6%s'",

                LINES_TABLE,
                LINE_NAME, query,
                LINE_NAME, query,
                LINE_NAME, query
        );
    }

    /**
     * Matches an exact ID (ignoring case) or a name that equals the query or holds it as a word:
     * between spaces, at the start or end, just before a slash after a space or at the start, or
     * just after a slash at the end. For "Porto" this matches "Porto/Centro" and "Centro/Porto".
     */
    private String buildStopSearchQuery(String queryString) {

        String query = escapeQuotes(queryString);

        return String.format(
                "SELECT * FROM %s WHERE %s = '%s' COLLATE NOCASE OR %s LIKE '%s' OR %s LIKE '%% %s %%' OR %s LIKE '%s %%' OR %s LIKE '%% %s' OR %s LIKE '%s/%%' OR %s LIKE '%% %s/%%' OR %s LIKE '%%/%s'",

                STOPS_TABLE,
                ID, query,
                NAME, query,
                NAME, query,
                NAME, query,
                NAME, query,
                NAME, query,
                NAME, query,
                NAME, query
        );
    }

    /**
     * Tests only the ID, also trying the query padded on the left with one, two or three zeros:
     * "42" matches "42", "042", "0042" and "00042". Only the unpadded test ignores case.
     */
    private String buildShortStopSearchQuery(String queryString) {

        String query = escapeQuotes(queryString);

        return String.format(
                "SELECT * FROM %s WHERE %s = '%s' COLLATE NOCASE OR %s = '0%s' OR %s = '00%s' OR %s = '000%s'",

                STOPS_TABLE,
                ID, query,
                ID, query,
                ID, query,
                ID, query
        );
    }

    private void notifyWidgetDataChanged() {

        if (context == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MainWidget.class));
        // Marks the listFermate view stale in every MainWidget instance, so each one reloads its
        // list.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listFermate);

    }

    /**
     * Inserts every stop in one transaction. setTransactionSuccessful is reached only when the
     * loop finishes, so endTransaction either commits all rows or rolls them all back. A duplicate
     * ID does not stop the loop, because SQLiteDatabase.insert signals a conflict by returning -1
     * instead of throwing, so that row is just skipped.
     */
    private void insertStops(List<Stop> stops) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (Stop stop : stops) {
                db.insert(STOPS_TABLE, null, stopToValues(stop));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Unable to populate database with Stops.");
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Same transaction pattern as insertStops, applied to LINES.
     */
    private void insertLines(List<Line> lines) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (Line line : lines) {
                db.insert(LINES_TABLE, null, lineToValues(line));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Unable to populate database with Lines.");
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Each CSV record must have exactly three fields: variant ID, stop ID and position. Records
     * with any other number of fields are skipped. A position that is not an integer throws
     * NumberFormatException, which rolls back every row inserted by this call and is rethrown.
     */
    private void insertLinesStops(CSVReader lineStopsReader) throws IOException {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            String[] nextLine;
            while ((nextLine = lineStopsReader.readNext()) != null) {
                if (nextLine.length != 3) {
                    Log.e("", "");
                    continue;
                }

                ContentValues contentValues = new ContentValues();

                contentValues.put(VARIANT_ID, nextLine[0]);
                contentValues.put(STOP_ID, nextLine[1]);
                contentValues.put(POSITION, Integer.parseInt(nextLine[2]));

                db.insert(LINES_STOPS_TABLE, null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Unable to populate database with Stops.");
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Used by onCreate and by populateDatabase after dropTables; it does not create the favorite
     * tables.
     */
    private void createLinesAndStopsTables(SQLiteDatabase db) {
        db.execSQL(createLinesTable);
        db.execSQL(createStopsTable);
        db.execSQL(createLinesStopsTable);
    }

    private void createFavTables(SQLiteDatabase db) {
        db.execSQL(createFavLinesTable);
        db.execSQL(createFavStopsTable);
    }

    private void createTables(SQLiteDatabase db) {
        createLinesAndStopsTables(db);
        createFavTables(db);
    }

    /**
     * Rows sort by ID as text, so "10" comes before "2".
     */
    private List<Line> queryAllLines(String table) throws Exception {

        List<Line> lines = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format(
                "SELECT * FROM %s ORDER BY %s ASC",
                table, ID
        );

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        while (cursor.moveToNext()) {
            lines.add(cursorToLine(cursor));
        }
        cursor.close();
        db.close();

        return lines;
    }

    /**
     * Returns the first row whose ID equals the code exactly, or null when there is none. Rows go
     * through cursorToStop, so the table must have the STOPS column order.
     */
    private Stop queryStop(String table, String id) throws Exception {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format(
                "SELECT * FROM %s WHERE %s = '%s'",
                table, ID, escapeQuotes(id)
        );

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        if (cursor.moveToNext()) {
            db.close();
            return cursorToStop(cursor);
        }

        db.close();

        return null;
    }

    /**
     * Keeps stops whose Lat and Lon lie inside the box (BETWEEN includes the limits) and leaves
     * out IDs starting with I. Each latitude limit is shifted by 0.00001 times its own value: a
     * southwest latitude of 44.4 gives a lower limit of 44.400444, and a northeast latitude of
     * 44.5 gives an upper limit of 44.499555. The longitude limits are used as given.
     */
    private List<Stop> queryStopsInBounds(String table, LatLngBounds boundingBox) throws Exception {

        List<Stop> stops = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format("SELECT * FROM %s WHERE (%s BETWEEN %s AND %s) AND (%s BETWEEN %s AND %s) AND %s NOT LIKE 'I%%'",
                table,
                LATITUDE, boundingBox.southwest.latitude + boundingBox.southwest.latitude * 0.00001, boundingBox.northeast.latitude - boundingBox.northeast.latitude * 0.00001,
                LONGITUDE, boundingBox.southwest.longitude, boundingBox.northeast.longitude,
                ID
        );

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        while (cursor.moveToNext()) {
            stops.add(cursorToStop(cursor));
        }

        db.close();

        return stops;
    }


    /**
     * A row matches if its Category equals either argument, so passing the same value twice
     * selects a single category. Results sort by ID as text.
     */
    private List<Line> queryLinesByCategories(String table, String category1, String category2) throws Exception {

        List<Line> lines = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format("SELECT * FROM %s WHERE %s = '%s' OR %s = '%s' " + " ORDER BY %s",
                table,
                CATEGORY, escapeQuotes(category1),
                CATEGORY, escapeQuotes(category2),
                ID
        );

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        while (cursor.moveToNext()) {
            lines.add(cursorToLine(cursor));
        }
        db.close();

        return lines;
    }


    /**
     * Walks the rows in the order SQLite returns them, since this query has no ORDER BY, and
     * compares each row with the current group head. The result holds the list of heads plus a map
     * from each head's code to its followers. For codes 010, 0101, 0102, 020, the head 010 maps to
     * [0101, 0102] and 020 maps to null. A code shorter than three characters never matches,
     * because regionMatches then returns false.
     */
    private ExpandableLineAdapter.GroupedLines queryLineGroups(String table, String category) throws Exception {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format("SELECT * FROM %s WHERE %s = '%s'",
                table, CATEGORY, escapeQuotes(category)
        );

        HashMap<String, List<Line>> subLines = new HashMap<>();
        List<Line> lines = new LinkedList<>();

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        Line subLine = null;
        if (cursor.moveToNext()) {
            subLine = cursorToLine(cursor);
        }

        if (subLine != null) {
            Line currentLine = subLine;

            // Lines whose codes share the first three characters are grouped under the first one
            List<Line> groupedLines = null;
            while (cursor.moveToNext()) {
                subLine = cursorToLine(cursor);
                if (currentLine.getCode().regionMatches(0, subLine.getCode(), 0, 3)) {
                    if (groupedLines == null) {
                        groupedLines = new LinkedList<>();
                    }
                    groupedLines.add(subLine);
                } else {
                    // This row ends the group: the head is stored with its followers (null if it
                    // has none), and the row becomes the next head.
                    subLines.put(currentLine.getCode(), groupedLines);
                    lines.add(currentLine);
                    groupedLines = null;
                    currentLine = subLine;
                }
            }

            // The last head is stored after the loop, since no later row closes its group.
            subLines.put(currentLine.getCode(), groupedLines);
            lines.add(currentLine);
        }
        db.close();

        return new ExpandableLineAdapter.GroupedLines(subLines, lines);
    }


    private List<Stop> queryStops(String table, boolean full) throws Exception {

        List<Stop> stops = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = full ?
                String.format("SELECT * FROM %s", table)
                :
                String.format("SELECT * FROM %s WHERE %s NOT LIKE 'I%%'", table, ID);

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        while (cursor.moveToNext()) {
            stops.add(cursorToStop(cursor));
        }
        db.close();

        return stops;
    }

    /**
     * Drops only the data tables; FAV_LINES and FAV_STOPS keep their rows.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL(dropLinesTable);
        db.execSQL(dropStopsTable);
        db.execSQL(dropLinesStopsTable);
    }


    /**
     * SQLiteOpenHelper opens AMT.db only on the first getReadableDatabase or getWritableDatabase
     * call, and that first call is what triggers onCreate or onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creation of the database");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to version " + newVersion);

        switch (oldVersion) {
            case 1:
                db.beginTransaction();
                try {
                    // Existing rows get an empty Description. The column is appended at the end of
                    // the table, which keeps it at index 5 for cursorToLine.
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '';", LINES_TABLE, DESCRIPTION));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '';", FAV_LINES_TABLE, DESCRIPTION));

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to upgrade database");
                    throw e;
                } finally {
                    db.endTransaction();
                }
            case 2:
                try {
                    // Appended after Lines, so CustomName sits at index 6, matching the layout in
                    // createFavStopsTable.
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '';", FAV_STOPS_TABLE, CUSTOM_NAME));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to upgrade database");
                    throw e;
                }
            case 3:
                try {
                    // The default of 1 means stops stored before this version read back as
                    // monitored. Monitored becomes index 6 in STOPS and index 7 in FAV_STOPS.
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s NUMBER DEFAULT 1;", STOPS_TABLE, MONITORED));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s NUMBER DEFAULT 1;", FAV_STOPS_TABLE, MONITORED));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to upgrade database");
                    throw e;
                }
                break;

            // A stored version outside 1 to 3 changes nothing.
            default:
                return;
        }
    }

    /**
     * Replaces the line, stop and variant data and leaves favorites untouched. The drop and create
     * run on this handle with no transaction, and then each insert method runs its own
     * transaction. So if insertStops fails, the lines already committed stay. Exceptions are
     * caught and logged here and are not passed on to the caller.
     */
    public void populateDatabase(List<Line> allLines, List<Stop> allStops, CSVReader lineStopReader) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            dropTables(db);
            createLinesAndStopsTables(db);
            insertLines(allLines);
            insertStops(allStops);
            insertLinesStops(lineStopReader);
        } catch (Exception e) {
            Log.e(TAG, "Unable to populate database with data.");
        }

        db.close();
    }

    /**
     * Runs the line search and then the stop search. Each opens and closes the database itself,
     * and an error in either one is thrown from here.
     */
    public SearchResult search(String queryString) throws Exception {
        SearchResult result = new SearchResult();

        result.lines = searchLines(queryString);
        result.stops = searchStops(queryString);

        return result;
    }

    /**
     * Queries shorter than four characters test only the line Name; longer ones also test Start
     * and End. An empty string takes the short path. A null query throws NullPointerException at
     * the length check.
     */
    public List<Line> searchLines(String queryString) throws Exception {

        String query;
        if (queryString.length() < 4) {
            query = buildShortLineSearchQuery(queryString);
        } else {
            query = buildLineSearchQuery(queryString);
        }

        SQLiteDatabase db = this.getReadableDatabase();
        List<Line> lines = new LinkedList<>();

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        while (cursor.moveToNext()) {
            lines.add(cursorToLine(cursor));
        }
        db.close();

        return lines;

    }

    /**
     * Below four characters only IDs are compared, with zero padding; from four characters on,
     * names are searched as well.
     */
    public List<Stop> searchStops(String queryString) throws Exception {

        String query;
        if (queryString.length() < 4) {
            query = buildShortStopSearchQuery(queryString);
        } else {
            query = buildStopSearchQuery(queryString);
        }

        SQLiteDatabase db = this.getReadableDatabase();

        List<Stop> stops = new LinkedList<>();

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        while (cursor.moveToNext()) {
            stops.add(cursorToStop(cursor));
        }

        db.close();

        return stops;

    }

    /**
     * Copies the current LINES row for this code into FAV_LINES and returns false if the code is
     * unknown. Adding a line that is already a favorite leaves the stored row unchanged and still
     * returns true, because insert returns -1 on a key conflict instead of throwing.
     */
    public boolean addFavoriteLine(String code) throws Exception {
        Line line = getLine(code);
        if (line == null) {
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.insert(FAV_LINES_TABLE, null, lineToValues(line));
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.database_error));
        } finally {
            db.close();
        }

        return true;
    }

    /**
     * Same copy as addFavoriteLine, but into FAV_STOPS, followed by a widget refresh. Only a new
     * row reaches the widget after a successful insert; on a duplicate code the existing row
     * stays.
     */
    public boolean addFavoriteStop(String code) throws Exception {

        Stop stop = getStop(code);

        if (stop == null) {
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.insert(FAV_STOPS_TABLE, null, stopToValues(stop));
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.database_error));
        } finally {
            db.close();
        }

        notifyWidgetDataChanged();

        return true;
    }

    /**
     * Returns false only for null arguments. It returns true even when no favorite has this code,
     * because execSQL reports no row count.
     */
    public boolean renameFavoriteStop(String code, String name) throws Exception {

        if (code == null || name == null) {
            return false;
        }

        name = escapeQuotes(name);
        SQLiteDatabase db = this.getWritableDatabase();

        String query = String.format("UPDATE %s SET %s = '%s' WHERE %s = '%s';",
                FAV_STOPS_TABLE, CUSTOM_NAME, name, ID, escapeQuotes(code)
        );

        try {
            db.execSQL(query);
            notifyWidgetDataChanged();
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.database_error));
        } finally {
            db.close();
        }

        return true;
    }

    public void removeFavoriteLine(String code) throws Exception {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The code is bound through the ? placeholder, so it needs no quote escaping here.
            db.delete(FAV_LINES_TABLE, String.format("%s=?", ID), new String[] {code});
        } catch (SQLiteException e) {
            throw new Exception(context.getString(R.string.database_error));
        } finally {
            db.close();
        }
    }

    /**
     * The widget is refreshed after the delete, even when no row had this code.
     */
    public void removeFavoriteStop(String code) throws Exception {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.delete(FAV_STOPS_TABLE, String.format("%s=?", ID), new String[]{code});
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        } finally {
            db.close();
        }

        notifyWidgetDataChanged();
    }

    /**
     * Exact-ID lookup in STOPS; returns null when no stop matches.
     */
    public Stop getStop(String code) throws Exception {

        return queryStop(STOPS_TABLE, code);
    }

    public List<Stop> getStops(boolean full) throws Exception {

        return queryStops(STOPS_TABLE, full);
    }

    /**
     * See queryStopsInBounds for how the box limits are applied.
     */
    public List<Stop> getStopsInBounds(LatLngBounds boundingBox) throws Exception {
        return queryStopsInBounds(STOPS_TABLE, boundingBox);
    }

    /**
     * Returns the line whose ID equals the code exactly, or null when there is none.
     */
    public Line getLine(String code) throws Exception {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format(
                "SELECT * FROM %s WHERE %s = '%s'",
                LINES_TABLE, ID, escapeQuotes(code)
        );

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        Line line = cursor.moveToNext() ? cursorToLine(cursor) : null;
        cursor.close();
        db.close();

        return line;
    }


    public List<Line> getLinesByCategory(String category1, String category2) throws Exception {

        return queryLinesByCategories(LINES_TABLE, category1, category2);
    }

    public ExpandableLineAdapter.GroupedLines getLineGroups(String category) throws Exception {

        return queryLineGroups(LINES_TABLE, category);
    }

    /**
     * Favorite lines in ID text order.
     */
    public List<Line> getFavoriteLines() throws Exception {

        return queryAllLines(FAV_LINES_TABLE);
    }

    /**
     * Uses cursorToFavStop, which reads both the 7-column and the 8-column favorite layouts. The
     * rows are not sorted.
     */
    public List<Stop> getFavoriteStops() throws Exception {

        List<Stop> stops = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format("SELECT * FROM %s", FAV_STOPS_TABLE);

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        while (cursor.moveToNext()) {
            stops.add(cursorToFavStop(cursor));
        }

        db.close();

        return stops;
    }


    /**
     * ID and Name are read from LINES_TABLE. Unknown IDs are simply
     * absent from the result, whose order need not follow the input. A null array yields the
     * literal 'null' and an empty one yields '', since StringUtils.join returns null and "" for
     * those.
     */
    public IdName[] getLineNames(String[] lineIds) throws Exception {
        String[] escapedIds = null;
        if (lineIds != null) {
            escapedIds = new String[lineIds.length];
            for (int index = 0; index < lineIds.length; index++) {
                escapedIds[index] = escapeQuotes(lineIds[index]);
            }
        }
        // Joins the escaped IDs into one IN list: {"1", "o'x"} becomes '1','o''x'.
        String values = "'" + StringUtils.join(escapedIds, "','") + "'";

        SQLiteDatabase db = this.getReadableDatabase();

        String queryString = String.format("SELECT %s, %s FROM %s WHERE %s IN ( %s )",
                ID, LINE_NAME, LINES_TABLE, ID, values
        );


        Cursor cursor;

        try {
            cursor = db.rawQuery(queryString, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        List<IdName> result = new ArrayList<>();

        while (cursor.moveToNext()) {
            IdName line = new IdName();

            line.id = cursor.getString(0);
            line.name = cursor.getString(1);

            result.add(line);
        }

        cursor.close();
        db.close();

        return result.toArray(new IdName[result.size()]);
    }

    public List<Stop> getVariantStops(String line, Journey.Direction variant) throws Exception {
        List<Stop> stops = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // VariantID is compared with the line code followed directly by variant.getCode(); stops
        // come back in Position order.
        String query = String.format("SELECT S.* FROM %s S INNER JOIN %s L ON S.%s = L.%s WHERE L.%s = '%s' ORDER BY L.%s ASC",
                STOPS_TABLE, LINES_STOPS_TABLE, ID, STOP_ID, VARIANT_ID, escapeQuotes(line + variant.getCode()), POSITION
        );

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            db.close();
            throw new Exception(context.getString(R.string.database_error));
        }

        // Only variant entries whose stop ID also exists in STOPS are returned, because the inner
        // join drops the others.
        while (cursor.moveToNext()) {
            stops.add(cursorToStop(cursor));
        }

        cursor.close();
        db.close();

        return stops;
    }


    /**
     * Filled by search, which sets both lists; either list may be empty.
     */
    public static class SearchResult {
        public List<Line> lines;
        public List<Stop> stops;
    }
}
