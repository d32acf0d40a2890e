/*
 * Downloads a version string and three semicolon-separated CSV tables (lines, stops and line-stop
 * links) over HTTP with Volley, parses them, and hands the result to DatabaseHelper to fill the
 * local database. checkAndImportData is the only public entry point. It compares the remote
 * version with the caller's and, only on a mismatch, starts three threads that each block on one
 * download. It waits for all three, then parses lines and stops before the database is touched.
 * The methods block their caller, so they must run on a thread other than the one Volley delivers
 * responses on.
 */
package app.amt;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.opencsv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.transit.Line;
import app.transit.Stop;

public class DataImporter {
    /**
     * Used both to get the shared request queue and to open the database.
     */
    private final Context context;

    public DataImporter(Context context) {
        this.context = context;
    }

    /**
     * Blocks for at most 10 seconds; any failure, including a timeout, yields null. In
     * checkAndImportData a null version never equals the stored one, so it always leads to an
     * update attempt.
     */
    private String fetchAppVersion() {
        RequestQueue queue = AppUtils.getRequestQueue(context);
        final RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, "https://transit.example/servizi/app/dati/app_version.php", future, future);
        queue.add(request);
        String result;
        try {
            result = future.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            result = null;
        }
        return result;
    }

    /**
     * Blocks with no time limit until Volley reports success or error; the error is logged and
     * turned into null so the caller can tell that the download failed.
     */
    private String fetchLines() {
        RequestQueue queue = AppUtils.getRequestQueue(context);
        final RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, "https://transit.example/servizi/app/dati/app_lines.php", future, future);
        queue.add(request);
        String result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("DataImportHelper", "exception in line: " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Same blocking pattern as fetchLines, for the line-stop table; null means the download
     * failed.
     */
    private String fetchLineStops() {
        RequestQueue queue = AppUtils.getRequestQueue(context);
        final RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, "https://transit.example/servizi/app/dati/app_lines_stops.php", future, future);
        queue.add(request);
        String result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("DataImportHelper", "exception in line stops: " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Same blocking pattern as fetchLines, for the stops table; null means the download failed.
     */
    private String fetchStops() {
        RequestQueue queue = AppUtils.getRequestQueue(context);
        final RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, "https://transit.example/servizi/app/dati/app_stops.php", future, future);
        queue.add(request);
        String result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("DataImportHelper", "exception in stops: " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Parses every row of lines and stops into memory first, so the database is written only when
     * both tables are well formed. Returns true only after populateDatabase returns without
     * throwing.
     */
    private boolean importData(String linesStr, String stopsStr, String linestopsStr) {
        List<Line> lines = new LinkedList<>();
        List<Stop> stops = new LinkedList<>();
        CSVReader reader;
        try {
            reader = new CSVReader(new InputStreamReader(
                            new ByteArrayInputStream(linesStr.getBytes(StandardCharsets.UTF_8))),
                            ';'
                    );
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // the sixth column is optional
                String description = nextLine.length > 5 ? nextLine[5] : "";
                // Columns 0 to 4 are required: a row with only four fields throws
                // ArrayIndexOutOfBoundsException, which the outer catch turns into false.
                lines.add(new Line(nextLine[0], nextLine[1], nextLine[2], nextLine[3], nextLine[4], description));
            }
            reader = new CSVReader(
                    new InputStreamReader(
                            new ByteArrayInputStream(stopsStr.getBytes(StandardCharsets.UTF_8))),
                            ';'
            );
            while ((nextLine = reader.readNext()) != null) {
                LatLng position;
                try {
                    // Column 3 is passed as latitude and column 4 as longitude. Column 5 is a
                    // comma-separated line list. Column 6 is true only for the exact text "1".
                    position = new LatLng(Double.parseDouble(nextLine[3]), Double.parseDouble(nextLine[4]));

                    // Example: "3,7" gives the two ids "3" and "7". An empty field gives one empty
                    // id, because String.split returns a single empty element for empty input.
                    String[] lineIds = nextLine[5].split(",");
                    Stop stop = new Stop(
                            nextLine[0],
                            nextLine[1],
                            nextLine[2],
                            position,
                            lineIds,
                            nextLine[6].compareTo("1") == 0
                    );
                    stops.add(stop);
                } catch (Exception e) {
                    // One bad stop row, such as a non-numeric coordinate or a missing column,
                    // abandons the import before anything reaches the database.
                    return false;
                }

            }
            ByteArrayInputStream linestopsStream = new ByteArrayInputStream(linestopsStr.getBytes(StandardCharsets.UTF_8));
            reader = new CSVReader(
                    new InputStreamReader(linestopsStream),
                    ';'
            );
            // The line-stop reader is passed on unread, and populateDatabase consumes its rows
            // together with the parsed lines and stops.
            DatabaseHelper helper = new DatabaseHelper(context);
            helper.populateDatabase(lines, stops, reader);
            Log.i("DONE", "DONE");
            return true;
        } catch (Exception e) {
            // Failures while reading the lines table, or thrown by populateDatabase, end up here
            // and make the method return false.
            Log.e("Error", "Error");
        }
        return false;
    }

    /**
     * Each download thread writes one field, and the fields are read only after the latch reaches
     * zero. The ordering between countDown and await makes those writes visible to the waiting
     * thread.
     */
    private class RawData {
        String lines;
        String stops;
        String lineStops;
    }

    /**
     * Returns the version that now matches the local data. That is the unchanged argument when it
     * equals the remote version, or the remote version after a successful import. It returns null
     * when a download, the import or the wait fails. A null argument always forces an update.
     */
    public String checkAndImportData(String oldAppVersion) {
        String newAppVersion = fetchAppVersion();
        boolean doUpdate;
        if (oldAppVersion != null && oldAppVersion.equals(newAppVersion)) {
            Log.i("checkAndImportData", "Dati locali aggiornati");
            doUpdate = false;
        } else {
            Log.i("checkAndImportData", "Aggiornamento dati necessario, versione corrente " + oldAppVersion + " versione aggiornata " + newAppVersion);
            doUpdate = true;
        }
        if (doUpdate) {
            // the three downloads run in parallel; wait for all of them
            CountDownLatch latch = new CountDownLatch(3);
            RawData raw = new RawData();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    raw.lines = fetchLines();
                    Log.i("DataImportHelper", "Linee scaricate");
                    latch.countDown();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    raw.stops = fetchStops();
                    Log.i("DataImportHelper", "Fermate scaricate");
                    latch.countDown();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    raw.lineStops = fetchLineStops();
                    Log.i("DataImportHelper", "Fermate-linee scaricate");
                    latch.countDown();
                }
            }).start();
            try {
                Log.i("DataImportHelper", "Attesa su scaricamento dati");
                latch.await();
                Log.i("DataImportHelper", "Dati scaricati");
                // Checked only after all three downloads finish, so a single failed download
                // aborts the whole update and nothing is imported.
                if (raw.lineStops == null || raw.lines == null || raw.stops == null) {
                    Log.i("DataImportHelper", "Scaricamento dati fallito");
                    return null;
                }
                if (importData(raw.lines, raw.stops, raw.lineStops)) {
                    // The remote version is adopted only after importData has returned true.
                    oldAppVersion = newAppVersion;
                } else {
                    return null;
                }
            } catch (InterruptedException e) {
                return null;
            }
        }
        return oldAppVersion;
    }
}
