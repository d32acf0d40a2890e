/*
 * Shows transit lines in listview_line_item rows, narrows them with a text filter, and opens a
 * LineScheduleFragment when a row is tapped. The adapter uses the caller's list by reference. The
 * filter keeps its own copy, taken the first time getFilter is called, and each filtering run
 * empties the shown list and refills it with the matches. The tapped line's code and category
 * decide the fragment's arguments. The context must be an AppCompatActivity whose layout has
 * fragmentContainer.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.util.ArrayList;
import java.util.List;

import app.timetable.LineScheduleFragment;
import app.transit.Line;

/**
 * RecyclerView of lines with a text filter. Tapping a row replaces the fragment
 * container with that line's schedule.
 */
public class LineListAdapter extends RecyclerView.Adapter<LineListAdapter.LineViewHolder> implements Filterable
{
    public class LineViewHolder extends RecyclerView.ViewHolder
    {
        private TextView lineName;
        private TextView lineStart;
        private TextView lineEnd;

        private ImageView lateralIcon;

        private LinearLayout lineLayout;

        LineViewHolder(View itemView)
        {
            super(itemView);

            // init the item view's
            lineName = itemView.findViewById(R.id.lineName);
            lineStart = itemView.findViewById(R.id.lineSTART);
            lineEnd = itemView.findViewById(R.id.lineEND);

            lateralIcon = itemView.findViewById(R.id.imageViewLateral);

            lineLayout = itemView.findViewById(R.id.layout_bus_line);
        }
    }

    /**
     * Keeps a line when the lower-cased, trimmed query is a substring of its lower-cased name,
     * start or end.
     */
    private static class LineFilter extends Filter
    {
        private final LineListAdapter adapter;

        private final List<Line> originalLines;

        private List<Line> filteredLines;

        private LineFilter(LineListAdapter adapter, List<Line> originalList)
        {
            this.adapter = adapter;
            // The copy is needed because publishResults clears adapter.lines, the very list passed
            // in here. Without it, the first run would wipe the source, and later queries would
            // find nothing.
            this.originalLines = new ArrayList<>(originalList);
            this.filteredLines = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            // A new list on each run, so the list that an earlier run handed to publishResults is
            // never changed afterwards.
            filteredLines = new ArrayList<>();
            final FilterResults results = new FilterResults();

            if (charSequence.length() == 0)
            {
                filteredLines.addAll(originalLines);
            }
            else
            {
                // Trimming happens after the length check. So a query of only spaces becomes "",
                // which every string contains, and it keeps every line, just like an empty query.
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                for (final Line line : originalLines)
                {
                    // we filter using the name, start and end fields
                    if (line.getName().toLowerCase().contains(filterPattern) || line.getStart().toLowerCase().contains(filterPattern) || line.getEnd().toLowerCase().contains(filterPattern))
                    {
                        filteredLines.add(line);
                    }
                }
            }

            results.values = filteredLines;
            results.count = filteredLines.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The caller's list is refilled in place, so the caller sees the filtered contents
            // too. The cast holds because performFiltering always stores an ArrayList.
            adapter.lines.clear();
            adapter.lines.addAll((ArrayList<Line>)results.values);
            adapter.notifyDataSetChanged();
        }
    }

    private Context context;

    private List<Line> lines;

    private LineFilter filter;

    public LineListAdapter(Context context, List<Line> data)
    {
        this.context = context;
        this.lines = data;
    }

    @Override
    public void onBindViewHolder(@NonNull LineViewHolder holder, int position)
    {
        if (position >= lines.size())
            return;

        holder.lineName.setText(lines.get(position).getName());
        holder.lineStart.setText(lines.get(position).getStart());
        holder.lineEnd.setText(lines.get(position).getEnd());

        // The icon is reset before the category check, because a recycled holder may still show it
        // from a category "8" line it was bound to earlier.
        holder.lateralIcon.setVisibility(View.GONE);

        if (lines.get(position).getCategory().equals("8"))
        {
            holder.lateralIcon.setImageResource(R.drawable.ic_taxibus_logo);
            holder.lateralIcon.setVisibility(View.VISIBLE);
        }

        holder.lineLayout.setOnClickListener( view -> openLineFragment(position, view));
    }

    private void openLineFragment(int position, View view)
    {
        // create a bundle for extra parameters
        Bundle bundle = new Bundle();

        // Stops without navigating when the position is past the end of the current list, for
        // example after a filter run shrank it.
        if (position >= lines.size())
            return;

        bundle.putString("id", lines.get(position).getCode());

        // decide the resource for the header and icon
        if (lines.get(position).getCategory().equals("1"))
        {
            // Category "1" gets one header and icon pair, and categories "4" and "8" share
            // another. Any other category puts neither key in the bundle.
            bundle.putInt("header", R.drawable.irizar3);
            bundle.putInt("icona", R.drawable.ic_orari_bus);
        }
        else if (lines.get(position).getCategory().equals("4") || lines.get(position).getCategory().equals("8"))
        {
            bundle.putInt("header", R.drawable.iv_servizio_integrativo_trim);
            bundle.putInt("icona", R.drawable.ic_orari_integrativi);
        }

        if (lines.get(position).getCategory().equals("8"))
        {
            bundle.putBoolean("taxibus", true);
        }
        else
            bundle.putBoolean("taxibus", false);

        // These three flags are true for every line opened from this list.
        bundle.putBoolean("preferiti", true);

        bundle.putBoolean("fermate", true);

        bundle.putBoolean("percorso", true);

        // create the line fragment with the arguments
        Fragment fragment = new LineScheduleFragment();

        fragment.setArguments(bundle);

        // get the fragment manager of the hosting activity
        FragmentManager fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();

        // get a transaction to change fragment
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.fragmentContainer, fragment);

        // add to the backstack
        transaction.addToBackStack(null);

        // commitAllowingStateLoss does not throw after the activity has saved its state, but a
        // transaction committed then can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public LineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new LineViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_line_item, parent, false));
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null)
        {
            // Built once, from the list as it is now. Lines added to that list later never reach
            // the filter's copy.
            filter = new LineFilter(this, lines);
        }
        return filter;
    }

    @Override
    public int getItemCount()
    {
        return lines.size();
    }
}
