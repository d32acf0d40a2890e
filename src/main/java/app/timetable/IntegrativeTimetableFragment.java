/*
 * Lists the integrative-service lines: onCreateView sets the header (center-cropped), icon and
 * title, and hides the favourites button. It then reads the lines of categories "4" and "8" from
 * DatabaseHelper and shows them in a vertical RecyclerView with dividers through LineListAdapter.
 * A failing query shows an alert with the exception message and leaves the list without an
 * adapter, so it appears empty.
 */
package app.timetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;

import app.ui.LineListAdapter;

import it.genova.amt.app.R;

import java.util.List;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;

import app.transit.Line;

public class IntegrativeTimetableFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orariintegrativi, container, false);
        ImageView header = view.findViewById(R.id.imageViewHeader);
        ImageView icon = view.findViewById(R.id.iconBar);
        TextView nome = view.findViewById(R.id.nome);
        LikeButton preferiti = view.findViewById(R.id.addPreferiti);
        RecyclerView busList = view.findViewById(R.id.busListView);
        header.setImageResource(R.drawable.iv_servizio_integrativo_trim);
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setImageResource(R.drawable.ic_orari_integrativi);
        nome.setText(R.string.servizi_integrativi);
        preferiti.setVisibility(View.GONE);
        // Without a context neither the database is read nor the list configured; the bare
        // inflated layout is returned.
        if (getContext() != null) {
            DatabaseHelper db = new DatabaseHelper(getContext());
            List<Line> data = null;
            try {
                data = db.getLinesByCategory("4", "8");
            } catch (Exception e) {
                AppUtils.showAlert(getContext(), "", e.getMessage());
            }
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            busList.setLayoutManager(layoutManager);
            RecyclerView.ItemDecoration decoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
            busList.addItemDecoration(decoration);
            // data is null only when the query threw, in which case the layout manager and divider
            // are set but no adapter.
            if (data != null) {
                RecyclerView.Adapter<?> adapter = new LineListAdapter(getContext(), data);
                busList.setAdapter(adapter);
                // Clearing the recycled view pool drops any cached item views so every row is
                // created by the new adapter.
                busList.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
        }
        return view;
    }
}
