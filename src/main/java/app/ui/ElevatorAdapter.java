package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.util.List;

import app.transit.ElevatorInfo;

/**
 * Shows ElevatorInfo entries in a RecyclerView, one ascensore_item row each. The list is kept by
 * reference, so changes to it only appear after a notify call.
 */
public class ElevatorAdapter extends RecyclerView.Adapter<ElevatorAdapter.ElevatorViewHolder>
{
    class ElevatorViewHolder extends RecyclerView.ViewHolder
    {
        // init the item view's
        final TextView title;
        final TextView description;
        final TextView time;

        ElevatorViewHolder(View itemView)
        {
            super(itemView);

            title = itemView.findViewById(R.id.txtTitolo);
            description = itemView.findViewById(R.id.txtDescrizione);
            time = itemView.findViewById(R.id.txtOrario);
        }
    }

    private final LayoutInflater inflater;

    private List<ElevatorInfo> items;

    /**
     * A null context leaves inflater null, so rows can only be created when a context was given.
     */
    public ElevatorAdapter(Context context, List<ElevatorInfo> data)
    {
        if (context != null)
            inflater = LayoutInflater.from(context);
        else
            inflater = null;

        items = data;
    }

    @Override
    public void onBindViewHolder(@NonNull ElevatorAdapter.ElevatorViewHolder holder, int position)
    {
        ElevatorInfo current = items.get(position);

        holder.title.setText(current.name);
        holder.description.setText(current.description);
        // The time field shows the entry's schedule string as it stands.
        holder.time.setText(current.schedule);
    }

    @NonNull
    @Override
    public ElevatorAdapter.ElevatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = inflater.inflate(R.layout.ascensore_item, parent, false);

        return new ElevatorAdapter.ElevatorViewHolder(itemView);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
