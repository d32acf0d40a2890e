/*
 * Binds each Arrival to a transit_row_item row showing its line, destination, times and a crowding
 * icon. A null entry in the list becomes a placeholder row: the line field shows the
 * nessun_transito string, and the other fields are emptied.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.util.List;

import app.transit.Arrival;

/**
 * RecyclerView of Arrival rows, one transit_row_item each.
 */
public class TransitAdapter extends RecyclerView.Adapter<TransitAdapter.TransitViewHolder>
{
    class TransitViewHolder extends RecyclerView.ViewHolder
    {
        final TextView line;
        final TextView destination;
        final TextView time;
        final TextView waitTime;
        final ImageView crowdedIcon;

        TransitViewHolder(View itemView)
        {
            super(itemView);

            // init the item view's
            line = itemView.findViewById(R.id.linea);
            destination = itemView.findViewById(R.id.destinazione);
            time = itemView.findViewById(R.id.orario);
            waitTime = itemView.findViewById(R.id.attesa);
            crowdedIcon = itemView.findViewById(R.id.crowdedIcon);
        }
    }

    private final LayoutInflater inflater;

    private final List<Arrival> items;

    /**
     * The list is kept by reference and may hold null entries. Each one is still drawn as a row.
     */
    public TransitAdapter(Context context, List<Arrival> data)
    {
        inflater = LayoutInflater.from(context);

        items = data;
    }

    @Override
    public void onBindViewHolder(@NonNull TransitViewHolder holder, int position)
    {
        Arrival current = items.get(position);

        if (current != null)
        {
            holder.line.setText(current.getLine());
            holder.destination.setText(current.getDestination());
            // The time field shows the arrival time, and waitTime shows the prediction.
            holder.time.setText(current.getArrivalTime());

            holder.waitTime.setText(current.getPrediction());

            // INVISIBLE, unlike GONE, keeps the icon's space, so the row's layout does not shift
            // between crowded and other arrivals.
            if (current.isFull())
                holder.crowdedIcon.setVisibility(View.VISIBLE);
            else
                holder.crowdedIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Every field is reset here too, because the holder may be recycled from a row that
            // showed a real arrival.
            holder.line.setText(R.string.nessun_transito);
            holder.destination.setText("");
            holder.time.setText("");
            holder.waitTime.setText("");
            holder.crowdedIcon.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public TransitAdapter.TransitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = inflater.inflate(R.layout.transit_row_item, parent, false);

        return new TransitAdapter.TransitViewHolder(itemView);
    }

    @Override
    public int getItemCount()
    {
        // Null entries are counted, so a list holding a single null shows one placeholder row.
        return items.size();
    }
}
