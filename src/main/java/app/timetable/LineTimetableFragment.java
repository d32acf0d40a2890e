/*
 * Shows the departure times of one line in one direction as a five-column table, and lets the user
 * pick another date. onCreateView reads the line id, images and direction flag from the arguments,
 * looks the line up in the local database and calls loadTimetable for today. The TimetableClient
 * callback then either fills the table through fillTable or shows an error text. The floating
 * calendar button opens a dialog whose confirmation reloads the table for the chosen day, reusing
 * the lineId and direction fields set in onCreateView. The view stays half transparent until a
 * response arrives.
 */
package app.timetable;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.like.LikeButton;

import it.genova.amt.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;
import app.amt.TimetableClient;
import app.amt.TransitCallback;
import app.transit.Line;
import app.transit.Journey;

public class LineTimetableFragment extends Fragment implements View.OnClickListener {

    //Activities
    private Activity activity;
    /**
     * Set in onAttach and handed to TimetableClient in loadTimetable.
     */
    private Context context;

    private FloatingActionButton calendarButton;
    private ScrollView scrollView;

    //Layout references
    private View root;
    private TextView dayTypeLabel;
    private TextView errorMessage;
    private ProgressBar progressBar;
    private TableLayout table;
    /**
     * Reused buffer for getLocationInWindow: it first holds the highlighted cell's window
     * position, then the scroll view's.
     */
    private int[] scrollLocation = new int[2];
    /**
     * Times from the last response that had a non-empty list, in the order the client returned
     * them.
     */
    private String[] times;

    /**
     * Set in onCreateView from the arguments and reused by onDateConfirmed on every reload.
     */
    private String lineId;
    private Journey.Direction direction;

    //Current Hour
    private String currentTime() {
        // Minutes only, so the later comparison against list entries ignores seconds.
        SimpleDateFormat ListOrario_formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return ListOrario_formatter.format(new Date());
    }

    //Finds the next bus
    private int indexOfNextTime(String[] list, String currentTime) {

        // Returns the index of the first entry strictly later than currentTime, comparing times of
        // day only. For now 08:15 and entries 08:00, 08:15, 08:30 it returns 2. Scanning stops at
        // the first match, so this is the next departure only for an ascending list. Entries that
        // fail to parse are printed and skipped, and -1 means no later departure, so no cell gets
        // highlighted.
        Date d1 = null;
        SimpleDateFormat ListOrario_formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            d1 = ListOrario_formatter.parse(currentTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d1);
        // The same one-day shift is applied to every parsed entry below, so it cancels out and
        // only the time of day decides.
        cal.add(Calendar.DAY_OF_MONTH, 1);

        for (int i = 0; i < list.length; i++) {
            Date d2 = null;
            try {
                d2 = ListOrario_formatter.parse(list[i]);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(d2);
                cal2.add(Calendar.DAY_OF_MONTH, 1);
                if (cal2.getTime().after(cal.getTime())) {
                    return i;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    private static void setSelectedDate(Calendar[] selectedDate, CalendarView calendarView, int a, int m, int g) {
        // A fresh Calendar keeps the current time of day, and only its year, month and day are
        // replaced. CalendarView reports months from zero, which matches Calendar.set.
        selectedDate[0] = Calendar.getInstance();
        selectedDate[0].set(a, m, g);
    }

    private void onDateConfirmed(Calendar[] selectedDate, DialogInterface dialog, int id) {
        // If no date was picked in the dialog, selectedDate[0] stays null and the reload uses
        // today.
        progressBar.setVisibility(View.VISIBLE);
        if (selectedDate[0] != null)
            loadTimetable(lineId, direction, selectedDate[0].getTime());
        else
            loadTimetable(lineId, direction, new Date());
    }

    //Prepares the table that will show the schedules hours
    private void fillTable(String[] list) {
        // Skipped once the fragment is detached, since every cell is built from the context.
        if (getContext() == null) return;
        // Scroll and old rows are reset so that a reload starts from the top with only the new
        // times.
        scrollView.scrollTo(0, 0);
        table.removeAllViews();
        String orarioCorrente = currentTime();
        int indexNextTimeRow = indexOfNextTime(list, orarioCorrente);
        int indexList = 0;
        // The row count is the length divided by five as a double, which acts as a ceiling. With 7
        // times the bound is 1.4, so rows 0 and 1 are built and the second holds two cells. An
        // empty list builds no rows.
        for (int i = 0; i < Math.ceil(list.length) / 5; i++) { //Alle righe
            TableRow row = new TableRow(getContext());
            TableLayout.LayoutParams paramsTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(paramsTbl);
            for (int j = 0; j < 5; j++) {
                TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                cellParams.setMargins(10, 15, 10, 15);
                // Cells past the end of the list are not added, so the last row can be short.
                if (indexList < list.length) {
                    TextView tView = new TextView(getContext());
                    tView.setLayoutParams(cellParams);
                    tView.setTextSize(16);

                    tView.setText(list[indexList]);
                    tView.setGravity(Gravity.CENTER);
                    if (indexList == indexNextTimeRow) { //Highlight the next time
                        // The cell's position is known only after layout, so a one-shot global
                        // layout listener scrolls to it. Removing itself first keeps later layouts
                        // from scrolling again.
                        ViewTreeObserver vto = root.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override public void onGlobalLayout() {
                                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                tView.getLocationInWindow(scrollLocation);
                                int x = scrollLocation[0];
                                int y = scrollLocation[1];
                                scrollView.getLocationInWindow(scrollLocation);
                                // Because the scroll view was reset to the top before the rebuild,
                                // the cell's window y minus the scroll view's window y is the
                                // cell's offset inside the scroll content.
                                scrollView.smoothScrollTo(x, y - scrollLocation[1]);
                            }
                        });

                        tView.setTextColor(getResources().getColor(R.color.ArancioneAMT));
                        tView.setTypeface(null, Typeface.BOLD);
                        tView.setBackgroundResource(R.drawable.layout_dettaglio_linee);
                    }
                    row.addView(tView);
                    indexList++;
                }
            }
            table.addView(row, paramsTbl);
        }
    }

    private void loadTimetable(String lineId, Journey.Direction direction, Date selectedDate) {

        // A new client is created for each request. Its callbacks may arrive after the fragment is
        // detached, hence the getContext checks in both of them.
        TimetableClient client = new TimetableClient(context);
        client.fetchVariantTimetable(lineId, direction, selectedDate, new TransitCallback() {
            @Override public void onError(String error) {
                // Ends the loading state and shows the download error. The calendar button is
                // hidden here, so no other date can be picked after a failure.
                if (getContext() == null) return;
                dayTypeLabel.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                calendarButton.hide();
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(R.string.problemi_download);
                root.setAlpha(1);
                table.removeAllViews();
            }

            @Override public void onVariantTimetableReceived(@Nullable Journey journey) {
                if (getContext() == null) return;
                table.removeAllViews();
                // Only a non-null journey with a non-empty time array fills the table; any other
                // result shows the no-times message.
                if (journey != null && journey.getTimes() != null &&
                        (journey.getTimes() == null || journey.getTimes().length != 0)) {
                    times = journey.getTimes();
                    dayTypeLabel.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.INVISIBLE);
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    // The label combines the day type from the response with the requested date
                    // formatted as day/month/year.
                    dayTypeLabel.setText(getString(R.string.orario_del, journey.getDayType(), format.format(selectedDate)));
                    progressBar.setVisibility(View.INVISIBLE);
                    root.setAlpha(1);

                    if (times != null) {
                        fillTable(times);
                    }
                } else {
                    dayTypeLabel.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    errorMessage.setText(R.string.nessun_orario);
                    root.setAlpha(1);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read through getContext after super.onAttach, which by then returns the attached
        // context.
        this.context = getContext();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calendario:
                // activity is assigned in onCreateView, so the dialog is built from the host
                // captured when the view was created.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View view = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.layout_calendario, null);
                CalendarView calendar = view.findViewById(R.id.calendarID);
                // A one-element array so that the date listener can store the pick and the confirm
                // button can read it.
                final Calendar[] selectedDate = new Calendar[1];

                calendar.setOnDateChangeListener((calendarView, a, m, g) -> setSelectedDate(selectedDate, calendarView, a, m, g));

                // Only the positive button triggers a reload; cancel just dismisses the dialog.
                builder.setView(view)
                        .setPositiveButton(getString(android.R.string.yes), (dialog, id) -> onDateConfirmed(selectedDate, dialog, id))
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //no operation
                            }
                        }).show();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();

        //UI
        root = inflater.inflate(R.layout.fragment_orari_tabella_universali, container, false);
        // Half transparent while loading; each callback branch sets the alpha back to 1.
        root.setAlpha(0.5f);
        scrollView = root.findViewById(it.evroza.xpay.R.id.scrollView);
        //Floating button that generates the date picker dialog
        calendarButton = root.findViewById(R.id.calendario);
        calendarButton.setOnClickListener(this);
        errorMessage = root.findViewById(R.id.onErrorMessage);
        table = root.findViewById(R.id.tableLayout);
        ImageView header = root.findViewById(R.id.imageViewHeader);
        ImageView icon = root.findViewById(R.id.iconBar);
        TextView nomeLinea = root.findViewById(R.id.nome);
        LikeButton starButton = root.findViewById(R.id.addPreferiti);
        starButton.setVisibility(View.INVISIBLE);
        TextView tableTitle = root.findViewById(R.id.tableTitle);
        dayTypeLabel = root.findViewById(R.id.tipogiorno);
        progressBar = root.findViewById(it.evroza.xpay.R.id.progress_circular);

        // Obtain bundle information
        Bundle args = getArguments();
        // Without arguments the layout is returned as inflated and no timetable is requested.
        if (args == null) {
            return root;
        } else {
            DatabaseHelper util = new DatabaseHelper(getContext());
            // lineId is stored before the lookup, so it is set even when the line is not found.
            lineId = args.getString("id");
            header.setImageResource(args.getInt("header"));
            header.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setImageResource(args.getInt("icona"));
            Line line = null;
            try {
                line = util.getLine(args.getString("id"));
            } catch (Exception e) {
                // A lookup failure only shows an alert; line stays null and no timetable is
                // requested.
                AppUtils.showAlert(getContext(), "", e.getMessage());
            }
            if (line != null) {
                nomeLinea.setText(String.format(getString(R.string.orario_linea), line.getName()));
                // The backward title swaps start and end to show the opposite direction.
                if (args.getBoolean("andata")) {
                    tableTitle.setText(getString(R.string.direzione, line.getStart(), line.getEnd()));
                    direction = Journey.Direction.FORWARD;
                    loadTimetable(lineId, direction, new Date());
                } else {
                    tableTitle.setText(getString(R.string.direzione, line.getEnd(), line.getStart()));
                    direction = Journey.Direction.BACKWARD;
                    loadTimetable(lineId, direction, new Date());
                }
            }
        }

        return root;
    }
}
