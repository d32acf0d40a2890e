/*
 * Fills rinnovo_list_item rows in an ArrayAdapter with each ticket product's code and description,
 * and with its price formatted through the costo string resource.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.genova.amt.app.R;

import java.util.List;

import app.transit.TicketProduct;

public class RenewalAdapter extends ArrayAdapter<TicketProduct>
{
    private Context context;

    public RenewalAdapter(Context context, List data)
    {
        super(context, R.layout.rinnovo_list_item, data);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TicketProduct product = getItem(position);

        // When the item or the stored context is null, the row is not filled and convertView is
        // returned as given, which can be null when no view is being recycled.
        if (product != null && this.context != null)
        {
            // A recycled view is reused as it is. Only a null one is inflated.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.rinnovo_list_item, parent, false);

            TextView txtRenewalType = convertView.findViewById(R.id.txtTipoRinnovo);
            TextView txtRenewalDesc = convertView.findViewById(R.id.txtDescRinnovo);
            TextView txtRenewalPrice = convertView.findViewById(R.id.txtPrezzoRinnovo);

            txtRenewalType.setText(product.getCode());
            txtRenewalDesc.setText(product.getDescription());
            txtRenewalPrice.setText(String.format(this.context.getString(R.string.costo), product.getPrice()));
        }

        return convertView;
    }
}
