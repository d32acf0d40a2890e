/*
 * ListView adapter that shows stops as rows of code, name and address, using the view-holder
 * pattern. It can also open a stop's detail screen in the host activity's fragment container. Rows
 * are read from an array built from the list at construction, and the constructor flag shows or
 * hides the address line for every row.
 */
package stops.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.genova.amt.app.R;

import java.util.List;

import app.timetable.StopDetailFragment;
import app.transit.Stop;

public class StopArrayAdapter extends ArrayAdapter<Stop> {

    private final Stop[] stops;
    private final Context context;
    private boolean showDescription;

    public StopArrayAdapter(List<Stop> stops, Context context, boolean showDescription) {
        super(context, R.layout.listview_stop_item, stops);
        // getView and openStopDetail read stops from this array, not from the adapter's own list.
        this.stops = stops.toArray(new Stop[1]);
        this.context = context;
        this.showDescription = showDescription;
    }

    /**
     * Opens StopDetailFragment for the stop at this position and passes its code as the "id"
     * argument. The context must be an AppCompatActivity whose layout has R.id.fragmentContainer,
     * and the new screen is pushed onto the back stack.
     */
    public void openStopDetail(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("id", stops[position].getCode());
        StopDetailFragment frag = new StopDetailFragment();
        frag.setArguments(bundle);
        AppCompatActivity mainActivity = (AppCompatActivity)context;
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public View getView(int position, View rowView, @NonNull ViewGroup parent)
    {
        getItem(position);
        ArrayViewHolder holder;

        // Views are inflated and looked up only when no recycled row is given. Address visibility
        // is set once here, which is enough because showDescription is not changed after
        // construction.
        if(rowView==null)
        {
            holder = new ArrayViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.listview_stop_item, parent, false);
            holder.rowLayout= rowView.findViewById(R.id.constraintLayout);
            holder.idView=rowView.findViewById(R.id.stopID);
            holder.nameView=rowView.findViewById(R.id.stopName);
            holder.descriptionView=rowView.findViewById(R.id.descrizioneFermata);
            if(showDescription)
            {
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.descriptionView.setVisibility(View.GONE);
            }
            rowView.setTag(holder);
        }else
        {
            holder = (ArrayViewHolder)rowView.getTag();
        }
        Log.i("getView","" + position);
        // Text is set again on every call because a recycled row still shows its previous stop.
        holder.idView.setText(stops[position].getCode());
        holder.nameView.setText(stops[position].getName());
        holder.descriptionView.setText(stops[position].getAddress());
        return rowView;
    }

    /**
     * Caches a row's views in the row's tag, so findViewById runs only when the row is inflated.
     */
    private static class ArrayViewHolder
    {
        ConstraintLayout rowLayout;
        TextView idView;

        TextView nameView;
        TextView descriptionView;
    }


}
