/*
 * RecyclerView adapter for a list of stops. It reports row taps to an OnStopClickListener as stop
 * codes and, when built as editable, lets the user rename a stop through a dialog. A rename writes
 * the name to DatabaseHelper as a favorite stop's custom name. The adapter then replaces its list
 * with the reloaded favorites and refreshes every row. onBindViewHolder shows the custom name in
 * place of the stop's own name when one is set, and hides the address line when the address is
 * empty.
 */
package stops.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;

import it.genova.amt.app.R;

import java.util.List;

import app.transit.Stop;

public class StopRecyclerAdapter extends RecyclerView.Adapter<StopRecyclerAdapter.StopViewHolder> {

    private Context context;
    private List<Stop> stops;
    private final LayoutInflater inflater;
    private boolean editable;

    /**
     * Each holder sets up its own row click and, when the adapter is editable, the edit icon. The
     * editable flag is read at the moment the holder is created.
     */
    public class StopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ConstraintLayout rowLayout;
        final TextView idView;

        final TextView nameView;

        final TextView descriptionView;

        final ImageView editIcon;


        StopViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.constraintLayout);
            idView = view.findViewById(R.id.stopID);
            nameView = view.findViewById(R.id.stopName);
            descriptionView = view.findViewById(R.id.descrizioneFermata);
            editIcon = view.findViewById(R.id.imgEdit);
            view.setOnClickListener(this);
            if(editable)
            {
                editIcon.setVisibility(View.VISIBLE);
                editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.modifica_nome_fermata);
                        LayoutInflater dialogInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                        View dialogLayout = dialogInflater.inflate( R.layout.change_stop_name_layout, null );
                        builder.setView(dialogLayout);
                        final EditText editText = dialogLayout.findViewById(R.id.editCustomName);
                        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onSaveClicked(editText, dialog, which));
                        builder.setNeutralButton(R.string.usa_nome_originale, (dialog, which) -> onUseOriginalClicked(dialog, which));
                        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));
                        builder.show();
                    }

                    private void onSaveClicked(EditText editText, DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The stop code comes from the row's displayed id text, which
                        // onBindViewHolder sets from the stop's code.
                        saveName(idView.getText().toString(), editText.getText().toString());
                    }

                    private void onUseOriginalClicked(DialogInterface dialog, int which) {
                        // Passing null clears the custom name, and saveName stores it as an empty
                        // string, so onBindViewHolder falls back to the stop's own name.
                        saveName(idView.getText().toString(), null);
                        dialog.dismiss();
                    }

                    private static void onCancelClicked(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private void saveName(String idFermata, String nuovoNome)
        {
            if(idFermata==null)
            {
                return;
            }
            // A non-null name must have 1 to 30 characters and no line break. For example, "" or a
            // 31-character name shows the error dialog and saves nothing, and by then the rename
            // dialog is already gone.
            if( nuovoNome!=null && (nuovoNome.isEmpty() || nuovoNome.length() > 30 || nuovoNome.contains("\n")))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.errore);
                builder.setMessage(R.string.errore_nome_fermata);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
                builder.show();
            }
            else
            {
                if(nuovoNome==null)
                {
                    nuovoNome="";
                }
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                try
                {
                    // After renaming, the list is replaced by a fresh favorites query. On any
                    // exception its message is shown and the old list is kept, but the rows are
                    // refreshed either way.
                    dbHelper.renameFavoriteStop(idFermata, nuovoNome);
                    stops = dbHelper.getFavoriteStops();
                } catch (Exception e) {
                    AppUtils.showAlert(context,"",e.getMessage());
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until a listener is set. The code passed is that of the stop at the
            // holder's current adapter position.
            if (clickListener != null)
            {
                clickListener.onStopClick(stops.get(getAdapterPosition()).getCode());
            }
        }
    }

    // data is passed into the constructor
    public StopRecyclerAdapter(Context context, List<Stop> stops, boolean editable) {
        this.inflater = LayoutInflater.from(context);
        this.stops = stops;
        this.editable = editable;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull StopViewHolder holder, int position) {
        Stop stop = stops.get(position);
        // For a null entry the holder keeps whatever it showed before.
        if(stop==null)
        {
            return;
        }
        holder.idView.setText(stop.getCode());
        // A custom name takes precedence over the stop's own name.
        if(stop.getCustomName()!=null && !stop.getCustomName().isEmpty())
        {
            holder.nameView.setText(stop.getCustomName());
        }
        else
        {
            holder.nameView.setText(stop.getName());
        }
        if(stop.getAddress()!=null && !stop.getAddress().isEmpty())
        {
            holder.descriptionView.setText(stop.getAddress());
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.descriptionView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public StopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.listview_stop_item, parent, false);
        return new StopViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return stops.size();
    }

    // allows clicks events to be caught
    public void setOnStopClickListener(OnStopClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Stays null until setOnStopClickListener is called, and row taps do nothing until then.
     */
    private OnStopClickListener clickListener;

    public interface OnStopClickListener {
        void onStopClick(String itemCode);
    }

}
