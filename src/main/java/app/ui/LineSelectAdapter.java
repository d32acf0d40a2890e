/*
 * Shows lines in listview_line_item rows and reports a tapped row's line code and category to the
 * listener given through setListener. Binding fills only name, start and end. The click handler is
 * attached once per holder in its constructor, not on every bind. The list is kept by reference.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.util.List;

import app.transit.Line;

/**
 * Selectable list of lines. The whole row reports clicks through OnLineClickListener.
 */
public class LineSelectAdapter extends RecyclerView.Adapter<LineSelectAdapter.LineSelectViewHolder>
{
    public class LineSelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final ConstraintLayout layout;

        final TextView lineName;
        final TextView lineStart;
        final TextView lineEnd;

        LineSelectViewHolder(View itemView)
        {
            super(itemView);

            // init the item view's
            layout = itemView.findViewById(R.id.constraintLayout);
            lineName = itemView.findViewById(R.id.lineName);
            lineStart = itemView.findViewById(R.id.lineSTART);
            lineEnd = itemView.findViewById(R.id.lineEND);

            // set the click handler
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // With no listener set, taps are ignored. getAdapterPosition is read at tap time, so
            // the code and category come from the item at the row's current position rather than
            // the one it was bound with.
            if (listener != null)
            {
                listener.onLineClick(items.get(getAdapterPosition()).getCode(), items.get(getAdapterPosition()).getCategory());
            }
        }
    }

    public interface OnLineClickListener
    {
        /**
         * tipoLinea receives the line's category.
         */
        void onLineClick(String lineCode, String tipoLinea);
    }

    private final LayoutInflater inflater;

    private final List<Line> items;

    private OnLineClickListener listener;

    public LineSelectAdapter(Context context, List<Line> data)
    {
        inflater = LayoutInflater.from(context);

        items = data;
    }

    /**
     * Nothing positional is stored on the holder here, because the tap handler reads the list when
     * the tap happens.
     */
    @Override
    public void onBindViewHolder(@NonNull LineSelectAdapter.LineSelectViewHolder holder, int position)
    {
        holder.lineName.setText(items.get(position).getName());
        holder.lineStart.setText(items.get(position).getStart());
        holder.lineEnd.setText(items.get(position).getEnd());
    }

    @NonNull
    @Override
    public LineSelectAdapter.LineSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = inflater.inflate(R.layout.listview_line_item, parent, false);

        return new LineSelectAdapter.LineSelectViewHolder(itemView);
    }

    /**
     * Replaces any earlier listener. Passing null turns tap reporting off.
     */
    public void setListener(OnLineClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
