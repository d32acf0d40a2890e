/*
 * Feeds service status entries into a ListView-style list, using the same row layout but showing
 * only the name and time, with no icon. getView reuses convertView when one is given and keeps the
 * looked-up views in a holder stored as the view's tag. This means the lookups and the text size
 * are done only once, when a row is first inflated.
 */
package app.lines;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.genova.amt.app.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.transit.ServiceStatus;

public class LineStatusArrayAdapter extends ArrayAdapter<ServiceStatus> {

	public LineStatusArrayAdapter(List<ServiceStatus> objects, Context context) {
		super(context, R.layout.news_row_item, objects);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		LineStatusRowHolder rowHolder;
		ServiceStatus row = getItem(position);

		// A new row is inflated only when the list offers no recycled view. Its holder is tagged
		// on, so a later reuse can fetch the holder with getTag.
		if (convertView == null) {
			rowHolder = new LineStatusRowHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_row_item, parent, false);
			rowHolder.layout = convertView.findViewById(R.id.linearLayout);
			rowHolder.titleView = convertView.findViewById(R.id.textView);
			// setTextSize(float) is in scaled pixels. It is applied only at inflation, and it
			// stays in place when the row is reused.
			rowHolder.titleView.setTextSize(16);
			rowHolder.dateView = convertView.findViewById(R.id.data);
			rowHolder.arrowView = convertView.findViewById(R.id.frecciaNews);
			convertView.setTag(rowHolder);
		} else {
			rowHolder = (LineStatusRowHolder) convertView.getTag();
		}

		// For a null item nothing is set, so a recycled row keeps the text of its previous entry.
		if (row != null) {
			rowHolder.titleView.setText(row.getName());

			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm   dd/MM/yyyy", Locale.getDefault());
			rowHolder.dateView.setText(formatter.format(row.getTime()));

			rowHolder.arrowView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class LineStatusRowHolder {
		TextView titleView;
		TextView dateView;
		LinearLayout layout;
		ImageView arrowView;
	}

}
