/*
 * Lists purchased tickets, each row showing the ticket's title and a validity line. The validity
 * line is built from the passenger count and the expiry time. The expiry is shown in Rome time,
 * and the line is coloured by whether that moment is still in the future.
 */
package app.tickets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.genova.amt.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.transit.IssuedTicket;

public class PurchasedTicketAdapter extends ArrayAdapter<IssuedTicket> {

	private Context context;

	public PurchasedTicketAdapter(Context context, List<IssuedTicket> objects) {
		super(context, R.layout.layout_biglietto_acquistato_row, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IssuedTicket row = getItem(position);
		// With no item or no context, the given view is returned unchanged, and it may be null.
		if (row == null || context == null)
			return convertView;

		// There is no holder here, so both text views are looked up again on every call.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_biglietto_acquistato_row, parent, false);

		// The Italian locale and the Rome time zone make the expiry appear the same whatever the
		// device's settings are.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALY);
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));

		TextView txtTipoBiglietto = convertView.findViewById(R.id.txtTipoBiglietto);
		TextView txtValidita = convertView.findViewById(R.id.txtValidita);

		txtTipoBiglietto.setText(String.format(context.getString(R.string.biglietto_acquistato), row.getTicket().ticketTitle));
		// A count above one is inserted into the plural string. A count of 1, or of 0 or less,
		// uses the single-passenger string instead. For example, 3 passengers gives the plural
		// text with 3.
		String validesti = row.getPax() > 1 ? String.format(context.getString(R.string.biglietto_acquistato_passeggeri), row
				.getPax()) : context.getString(R.string.biglietto_acquistato_1_pax);

		// current time in seconds, the unit of getValidUntil()
		long now = new Date().getTime() / 1000L;

		// The comparison is strict, so a ticket whose validUntil equals now counts as expired.
		// Both branches format the same moment, and only the wording and the colour differ.
		if (row.getValidUntil() > now) {
			validesti += String.format(context.getString(R.string.biglietto_acquistato_valido_fino),
					formatter.format(new Date(row.getValidUntil() * 1000L)));
			txtValidita.setTextColor(Color.parseColor("#00964D"));
		} else {
			validesti += String
					.format(context.getString(R.string.biglietto_acquistato_scaduto), formatter.format(new Date(row.getValidUntil() * 1000L)));
			txtValidita.setTextColor(Color.RED);
		}

		txtValidita.setText(validesti);
		return convertView;
	}

}
