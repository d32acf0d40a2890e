/*
 * Binds a list of service status entries to RecyclerView rows that use the news row layout. Each
 * row shows the entry's name, its time and an icon chosen from the entry's code.
 * onCreateViewHolder inflates a row, and the holder looks up its views once, showing the status
 * icon and hiding the arrow. onBindViewHolder then fills those views for a given position. The row
 * count and every bind read the list handed to the constructor.
 */
package app.lines;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.transit.ServiceStatus;

public class LineStatusAdapter extends RecyclerView.Adapter<LineStatusAdapter.LineStatusViewHolder> {

    private final LayoutInflater inflater;
    private final List<ServiceStatus> items;

    /**
     * The inflater is taken from the given context once and reused for every row this adapter
     * creates.
     */
    public LineStatusAdapter(Context context, List<ServiceStatus> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull LineStatusViewHolder holder, int position) {
        String title = items.get(position).getName();
        // A new formatter is built on each bind, in the device's default locale. The output is the
        // time, then three spaces, then the day/month/year, so 9:05 in the morning shows as
        // "09:05" before the date.
        String subtitle = new SimpleDateFormat("HH:mm   dd/MM/yyyy",
                Locale.getDefault()).format(items.get(position).getTime());

        holder.titleView.setText(title);
        holder.dateView.setText(subtitle);

        // icon by service type code
        int imgIcon;
        // The match on the code string is exact and case-sensitive, and any code outside the six
        // cases gets the alert icon. A null code would throw NullPointerException, because Java's
        // switch on a String does not accept null.
        switch (items.get(position).getCode()) {
            case "MM":
                imgIcon = R.drawable.metro;
                break;
            case "SG":
                imgIcon = R.drawable.bus;
                break;
            case "FGC":
                imgIcon = R.drawable.treno;
                break;
            case "NVB":
                imgIcon = R.drawable.ic_orari_navebus;
                break;
            case "IMP":
                imgIcon = R.drawable.funicolare;
                break;
            case "ASC":
                imgIcon = R.drawable.ascensore;
                break;
            default:
                imgIcon = R.drawable.ic_alert;
                break;
        }

        // The icon is set on every bind, so a recycled holder never keeps the icon of the entry it
        // showed before.
        holder.statusIcon.setImageResource(imgIcon);
    }

    @NonNull
    @Override
    public LineStatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.news_row_item, parent, false);
        return new LineStatusViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up a row's views once per inflated row, so each bind only sets their content.
     */
    class LineStatusViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView dateView;
        final LinearLayout layout;
        final ImageView arrowView;
        final ImageView statusIcon;

        LineStatusViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.textView);
            dateView = view.findViewById(R.id.data);
            layout = view.findViewById(R.id.linearLayout);
            arrowView = view.findViewById(R.id.frecciaNews);
            statusIcon = view.findViewById(R.id.imgIconaStato);
            // Both visibilities are fixed when the holder is built because onBindViewHolder never
            // changes them.
            statusIcon.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.GONE);
        }
    }
}
