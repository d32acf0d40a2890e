/*
 * Shows news items in RecyclerView rows with the item's title and its date as day/month/year, and
 * reports taps to an optional listener as the item's id. Each holder registers itself as the click
 * handler for its whole row when it is created. The handler reads the adapter's listener field at
 * tap time, so a listener set after the rows exist still receives taps.
 */
package app.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.transit.NewsItem;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private final LayoutInflater inflater;
    private final List<NewsItem> items;
    /**
     * This field stays null until setOnNewsClickListener is called. Replacing it affects every
     * existing row at once, because it is read on each click rather than copied into the holders.
     */
    private OnNewsClickListener listener;

    public NewsAdapter(Context context, List<NewsItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        String title = items.get(position).getTitle();
        // A formatter is built per bind with the default locale and shows the date only, with no
        // time.
        String subtitle = new SimpleDateFormat("dd/MM/yyyy",
                Locale.getDefault()).format(items.get(position).getDate());

        holder.titleView.setText(title);
        holder.dateView.setText(subtitle);
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.news_row_item, parent, false);
        return new NewsViewHolder(view);
    }

    /**
     * Passing null turns off tap reporting for all rows.
     */
    public void setOnNewsClickListener(OnNewsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView titleView;
        final TextView dateView;
        final LinearLayout layout;

        NewsViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.textView);
            dateView = view.findViewById(R.id.data);
            layout = view.findViewById(R.id.linearLayout);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the id matches the item the row currently
            // shows, even after rebinding. With no listener set, or on a row no longer in the
            // list, taps are ignored.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onNewsClick(items.get(position).getId());
        }
    }

    /**
     * Receives the id string of the news item whose row was tapped.
     */
    public interface OnNewsClickListener {
        void onNewsClick(String newsId);
    }
}
