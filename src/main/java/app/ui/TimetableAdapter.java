/*
 * Shows a Schedule as one orario_completo_item row per route entry. Each row has the route's name
 * and up to two direction blocks, outbound and inbound, each made of a headsign and its times on
 * one line. Every bind sets the visibility of the views it touches explicitly. Holders are
 * recycled, so a block hidden for one route must be shown again for the next.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import app.transit.Schedule;

public class TimetableAdapter  extends RecyclerView.Adapter<TimetableAdapter.TimetableViewHolder>
{
    public class TimetableViewHolder extends RecyclerView.ViewHolder
    {
        final TextView lineName;

        final TextView ascDescription;
        final TextView ascTimes;

        final TextView descDescription;
        final TextView descTimes;

        public TimetableViewHolder(@NonNull View itemView) {
            super(itemView);

            // init the item view's
            lineName = itemView.findViewById(R.id.txtNomeLinea);
            ascDescription = itemView.findViewById(R.id.txtDescrizioneAsc);
            ascTimes = itemView.findViewById(R.id.txtOrariAsc);
            descDescription = itemView.findViewById(R.id.txtDescrizioneDesc);
            descTimes = itemView.findViewById(R.id.txtOrariDesc);
        }
    }

    private final LayoutInflater inflater;

    /**
     * Kept by reference, so the row count and contents follow the Schedule's entries list, with
     * changes appearing after a notify call.
     */
    private final Schedule data;

    public TimetableAdapter(Context context, Schedule data)
    {
        inflater = LayoutInflater.from(context);

        this.data = data;
    }

    @Override
    public void onBindViewHolder(@NonNull TimetableViewHolder holder, int position)
    {
        Schedule.Route current = data.getEntries().get(position);

        // A null entry blanks the row by hiding all five views and returns before any text is set.
        if(current == null)
        {
            holder.ascDescription.setVisibility(View.GONE);
            holder.ascTimes.setVisibility(View.GONE);
            holder.descDescription.setVisibility(View.GONE);
            holder.descTimes.setVisibility(View.GONE);
            holder.lineName.setVisibility(View.GONE);

            return;
        }

        holder.lineName.setText(current.getName());
        holder.lineName.setVisibility(View.VISIBLE);

        if(current.getOutbound() != null)
        {
            holder.ascDescription.setText(current.getOutbound().getHeadsign());
            // Times are joined with single spaces, so "07:15" and "07:45" become "07:15 07:45".
            holder.ascTimes.setText(TextUtils.join(" ", current.getOutbound().getTimes()));
            holder.ascDescription.setVisibility(View.VISIBLE);
            holder.ascTimes.setVisibility(View.VISIBLE);
        } else {
            holder.ascDescription.setVisibility(View.GONE);
            holder.ascTimes.setVisibility(View.GONE);
        }

        // The inbound block follows the same rule on its own, so a route can show either direction
        // alone, both directions, or just its name.
        if(current.getInbound() != null)
        {
            holder.descDescription.setText(current.getInbound().getHeadsign());
            holder.descTimes.setText(TextUtils.join(" ", current.getInbound().getTimes()));
            holder.descDescription.setVisibility(View.VISIBLE);
            holder.descTimes.setVisibility(View.VISIBLE);
        } else {
            holder.descDescription.setVisibility(View.GONE);
            holder.descTimes.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public TimetableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.orario_completo_item, parent, false);

        return new TimetableViewHolder(itemView);
    }

    @Override
    public int getItemCount()
    {
        return data.getEntries().size();
    }
}
