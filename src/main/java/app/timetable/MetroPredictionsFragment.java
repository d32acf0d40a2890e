/*
 * Shows predicted arrival times of a metro line at each of its eight stops as a timeline list.
 * onCreateView takes a list of departure times from the arguments and keeps those recent enough to
 * still be on the way, plus the next three. For each stop it adds that stop's travel offset and
 * formats up to three future arrivals through formatUpcomingTimes. The direction flag reverses the
 * stop order and selects the matching offset table, and the resulting rows are shown through a
 * TimelineViewAdapter.
 */
package app.timetable;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.like.LikeButton;

import it.genova.amt.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.qap.ctimelineview.TimelineRow;
import org.qap.ctimelineview.TimelineViewAdapter;

public class MetroPredictionsFragment extends Fragment {

    /**
     * Listed in forward order; each position lines up with the same position in both offset arrays
     * below.
     */
    private final String[] stops = new String[]{"Brin", "Dinegro", "Principe", "Darsena", "San Giorgio", "Sarzano - Sant'Agostino", "De Ferrari","Brignole"};

    /**
     * Fills up to three slots with departure plus offset, keeping only arrivals after now and in
     * list order; unfilled slots stay empty strings. With departures 10:00 and 10:07, an offset of
     * 4 minutes and now 10:05, 10:04 is skipped and the first slot becomes 10:11.
     */
    private String[] formatUpcomingTimes(ArrayList<Date> upcomingTransits, int offset) {
        String[] times = new String[]{"", "", ""};
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault()); // 24h format
        int index = 0;

        for (Date time : upcomingTransits) {
            if (index == 3)
                break;
            if (time.getTime() + offset > now.getTime()) {
                times[index] = dateFormat.format(new Date(time.getTime() + offset));
                ++index;
            }
        }
        return times;
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_orari_metro_previsioni, container, false);
        ImageView header = root.findViewById(R.id.imageViewHeader);
        ImageView icon = root.findViewById(R.id.iconBar);
        TextView nomeLinea = root.findViewById(R.id.nome);
        LikeButton starButton = root.findViewById(R.id.addPreferiti);
        starButton.setVisibility(View.INVISIBLE);

        List<String> stopNames = new ArrayList<>(Arrays.asList(stops));
        ArrayList<TimelineRow> timelineRowsList = new ArrayList<>();

        Bundle args = getArguments();
        if (args == null) {
            return root;
        }
        header.setImageResource(args.getInt("header"));
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setImageResource(args.getInt("icona"));
        nomeLinea.setText(args.getString("id"));

        boolean forward = args.getBoolean("andata");
        if (!forward) {
            Collections.reverse(stopNames);
        }

        // If this is null, the throw below lands in the catch, which shows a toast and leaves
        // globalTable empty, so every stop shows the no-transit text.
        ArrayList<Date> today = (ArrayList<Date>) args.getSerializable("orari");

        Calendar cal = Calendar.getInstance();
        // Sixteen minutes covers the largest offset of 15 minutes, so a train that left that long
        // ago can still be due at the last stop.
        cal.add(Calendar.MINUTE, -16);
        Date boundaryTime = cal.getTime();
        ArrayList<Date> globalTable = new ArrayList<>();
        try {
            Date currentTime = new Date();
            int next = 0;
            if (today == null) throw new Exception("Nessun orario");
            // Assumes "orari" is sorted ascending. next counts past departures, and only those
            // inside the 16-minute window are kept. With the first departure still ahead, next
            // stays 0 and the first departures follow.
            for (Date time : today) {
                if (time.after(currentTime)) {
                    break;
                }
                if (time.after(boundaryTime))
                    globalTable.add(time);
                ++next;
            }
            // Adds at most the next three future departures, fewer if the list ends sooner.
            if (next < today.size()) {
                for (int i = 0; i < 3; ++i) {
                    if (next + i < today.size())
                        globalTable.add(today.get(next + i));
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.parse_error, Toast.LENGTH_LONG).show();
        }

        // delay in ms of each stop from the first one, forward direction
        int[] offsets = {0, 4 * 60 * 1000, 6 * 60 * 1000, 7 * 60 * 1000 + 30 * 1000, 9 * 60 * 1000, 11 * 60 * 1000,12 * 60 * 1000 + 30 * 1000, 15*60*1000};
        // delay in ms of each stop from the first one, backward direction
        int[] backwardOffsets = {0, (2 * 60 + 30) * 1000, 4 * 60 * 1000, 6 * 60 * 1000, 7 * 60 * 1000 + 30 * 1000, 9 * 60 * 1000, 11 * 60 * 1000, 15*60*1000};

        int index = 0;

        for (String stopName : stopNames) {
            TimelineRow row = new TimelineRow(0);
            row.setTitle(stopName);

            String[] arrivi;
            if (forward) {
                // index follows the displayed order after any reversal, so in backward mode the
                // first shown stop gets backwardOffsets[0].
                arrivi = formatUpcomingTimes(globalTable, offsets[index]);
            } else {
                arrivi = formatUpcomingTimes(globalTable, backwardOffsets[index]);
            }

            row.setTitleColor(getResources().getColor(R.color.TomAMT));
            StringBuilder descrizione = new StringBuilder(20);
            // Slots fill from the front, so an empty first slot means no arrival at all for this
            // stop.
            if (arrivi[0].isEmpty()) {
                descrizione = new StringBuilder(
                        getString(R.string.nessun_transito_metro)
                );
            } else {
                for (String tempo : arrivi) {
                    if (!tempo.isEmpty()) {
                        descrizione.append(tempo);
                        descrizione.append("\t");
                    }
                }
            }

            // Each time is followed by a tab, and the whole text is led by one.
            row.setDescription("\t" + descrizione);
            row.setDescriptionColor(getResources().getColor(R.color.ArancioneAMT));
            row.setBellowLineColor(Color.argb(255, 231, 39, 30));
            row.setBellowLineSize(6);
            row.setBackgroundColor(Color.argb(255, 231, 39, 30));
            row.setBackgroundSize(25);
            timelineRowsList.add(row);
            ++index;
        }
        Context context = getContext();
        // The adapter is attached only while the fragment still has a context.
        if (context != null) {
            TimelineViewAdapter timelineViewAdapter = new TimelineViewAdapter(context, 0, timelineRowsList, false);
            ListView listView = root.findViewById(R.id.timeline_listView);
            listView.setAdapter(timelineViewAdapter);
        }


        return root;
    }

}
