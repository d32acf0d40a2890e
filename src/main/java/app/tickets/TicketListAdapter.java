/*
 * Shows purchasable tickets as cards with an image, title, description and cost. Tapping a card
 * logs the selection and opens a PurchaseFragment carrying that ticket. Images come from a bitmap
 * cache on the application object, keyed by ticket type, and on a cache miss a background load
 * task is started. The context must be an AppCompatActivity whose application is a GlobalVars,
 * because both are reached through casts.
 */
package app.tickets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;
import it.genova.amt.app.helpers.AcquistoHelper;
import it.genova.amt.app.models.AvailableTicket;
import it.genova.amt.app.vars.GlobalVars;

import java.util.List;

import app.amt.AnalyticsLogger;
import app.purchase.PurchaseFragment;

public class TicketListAdapter extends RecyclerView.Adapter<TicketListAdapter.TicketViewHolder> {

    private final LayoutInflater inflater;
    private final Context context;
    private List<AvailableTicket> tickets;
    /**
     * This is the application-wide object that holds the bitmap cache used on each bind.
     */
    private GlobalVars globalVars;

    public TicketListAdapter(Context context, List<AvailableTicket> tickets) {
        inflater = LayoutInflater.from(context);
        this.tickets = tickets;
        this.context = context;
        // The cast fails with ClassCastException unless the app's application class is GlobalVars.
        globalVars = (GlobalVars) context.getApplicationContext();
    }

    @Override
    public void onBindViewHolder(@NonNull TicketViewHolder holder, int position) {
        AvailableTicket ticket = tickets.get(position);
        // The cache is keyed by ticket type, so tickets of the same type share one cached image.
        Bitmap image = globalVars.getCachedBitmap(ticket.ticketType);

        // On a cache miss, an ImageLoadTask is started for ticket.imageUrl with this holder's
        // ImageView, cleared of a recycled card's image and tagged with the ticket it now shows.
        holder.imageView.setTag(ticket.ticketType);
        if (image == null) {
            holder.imageView.setImageDrawable(null);
            AcquistoHelper.ImageLoadTask task = new AcquistoHelper.ImageLoadTask(
                    globalVars, ticket.ticketType, holder.imageView);
            task.execute(ticket.imageUrl);
        } else {
            // On a cache hit the image is set at once, without starting any task.
            holder.imageView.setImageBitmap(image);
        }

        holder.titleView.setText(ticket.ticketTitle);
        holder.descriptionView.setText(ticket.ticketDescription);
        // The ticket's cost is inserted into the costo string resource, using that resource's
        // format.
        holder.costView.setText(String.format(context.getString(R.string.costo), ticket.ticketCost));
        // The lambda captures this bind's ticket. Each bind replaces the card's listener, so a
        // recycled card opens the ticket it now shows.
        holder.cardView.setOnClickListener(view -> showTicketDetail(ticket, view));
    }

    @NonNull
    @Override
    public TicketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.acquisto_biglietto_line, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * Holds a card's views, looked up once when the card is inflated.
     */
    class TicketViewHolder extends RecyclerView.ViewHolder {

        final CardView cardView;
        final TextView titleView;
        final TextView descriptionView;
        final TextView costView;
        final ImageView imageView;

        TicketViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardViewBiglietto);
            titleView = view.findViewById(R.id.txtTicketTitle);
            descriptionView = view.findViewById(R.id.txtTicketDescription);
            costView = view.findViewById(R.id.txtTicketCost);
            imageView = view.findViewById(R.id.imageViewTicket);
        }
    }

    /**
     * Logs the ticket type with AnalyticsLogger first, and then swaps the purchase screen into the
     * fragment container, adding a back stack entry so Back returns to the list.
     */
    private void showTicketDetail(AvailableTicket ticket, View view) {
        new AnalyticsLogger(context).logSelectedTicket(ticket.ticketType);

        Bundle bundle = new Bundle();
        // The whole ticket is passed to PurchaseFragment as a Serializable under the key "ticket".
        bundle.putSerializable("ticket", ticket);

        Fragment purchaseFragment = new PurchaseFragment();
        purchaseFragment.setArguments(bundle);

        // The cast requires the context to be an AppCompatActivity. The commit below goes through
        // even after the activity has saved its state, but the transaction may be lost if that
        // state is later restored.
        FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, purchaseFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
