/*
 * Lists MarkerData entries as biglietteria_item cards showing each entry's title and snippet.
 * Tapping a card opens a transit directions URL for that entry's coordinates. The context given to
 * the constructor is used both to inflate rows and to start the viewing activity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.util.List;

import app.transit.MarkerData;

public class TicketOfficeAdapter extends RecyclerView.Adapter<TicketOfficeAdapter.TicketOfficeViewHolder>
{
    class TicketOfficeViewHolder extends RecyclerView.ViewHolder
    {
        // init the item view's
        final TextView title;
        final TextView description;
        final TextView time;
        final CardView card;

        TicketOfficeViewHolder(View itemView)
        {
            super(itemView);

            title = itemView.findViewById(R.id.txtTitolo);
            description = itemView.findViewById(R.id.txtDescrizione);
            time = itemView.findViewById(R.id.txtOrario);
            card = itemView.findViewById(R.id.cardViewBiglietteria);
        }
    }

    private final LayoutInflater inflater;

    private final Context context;

    private List<MarkerData> items;

    /**
     * A null context is accepted. Then no inflater is kept, and openMap does nothing.
     */
    public TicketOfficeAdapter(Context context, List<MarkerData> data)
    {
        if (context != null)
            inflater = LayoutInflater.from(context);
        else
            inflater = null;

        items = data;

        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull TicketOfficeViewHolder holder, int position)
    {
        final MarkerData current = items.get(position);

        holder.title.setText(current.title);
        holder.time.setText(current.snippet);

        // The listener captures the bound entry itself, not its position, so a tap always opens
        // the coordinates this card was last bound with.
        holder.card.setOnClickListener(view -> openMap(current, view));
    }

    /**
     * The URL leaves origin empty and sets destination to latitude and longitude joined by a
     * comma. For example, 44.4 and 8.9 give destination=44.4,8.9, together with
     * travelmode=transit. The intent is ACTION_VIEW, so the system picks the app that handles the
     * URL.
     */
    private void openMap(MarkerData markerData, View view)
    {
        // build the address for the map
        Uri gmmIntentUri = Uri.parse(String.format("https://www.google.com/maps/dir/?api=1&origin=&destination=%1$s,%2$s&travelmode=transit",
                markerData.position.latitude,
                markerData.position.longitude));

        if (gmmIntentUri != null && context != null)
        {
            // fire an intent
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            // and start it
            context.startActivity(mapIntent);
        }
    }

    @NonNull
    @Override
    public TicketOfficeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = inflater.inflate(R.layout.biglietteria_item, parent, false);

        return new TicketOfficeViewHolder(itemView);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
