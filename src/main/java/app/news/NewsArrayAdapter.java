/*
 * Feeds news items into a ListView-style list, showing each title and its date as day/month/year.
 * Rows are reused through a holder kept as the view's tag. Tapping a row opens a
 * NewsDetailFragment for that item in place of the fragment container. The context passed in must
 * be an AppCompatActivity, since the click handler casts it to reach the fragment manager.
 */
package app.news;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.genova.amt.app.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.fragments.NewsDetailFragment;
import app.transit.NewsItem;

public class NewsArrayAdapter extends ArrayAdapter<NewsItem> {

	/**
	 * Kept so the click handler can reach the activity's fragment manager.
	 */
	private final Context context;

	public NewsArrayAdapter(List<NewsItem> objects, Context context) {
		super(context, R.layout.news_row_item, objects);
		this.context = context;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		NewsRowHolder rowHolder;
		NewsItem row = getItem(position);

		if (convertView == null) {
			rowHolder = new NewsRowHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_row_item, parent, false);

			rowHolder.layout = convertView.findViewById(R.id.linearLayout);

			rowHolder.titleView = convertView.findViewById(R.id.textView);
			rowHolder.titleView.setTextSize(16);

			rowHolder.dateView = convertView.findViewById(R.id.data);
			convertView.setTag(rowHolder);
		} else {
			rowHolder = (NewsRowHolder) convertView.getTag();
		}

		// For a null item no text or listener is set, so a recycled row keeps whatever it showed
		// before.
		if (row != null) {
			rowHolder.titleView.setText(row.getTitle());

			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			rowHolder.dateView.setText(formatter.format(row.getDate()));

			// The id is copied into a final local so the listener refers to this row's item. Each
			// bind installs a new listener over the old one, so a reused row opens the item it
			// currently shows.
			final String id = row.getId();
			rowHolder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					// The detail fragment receives the item's id under the key "id".
					b.putString("id", id);
					Fragment fragment = new NewsDetailFragment();
					fragment.setArguments(b);
					FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragmentContainer, fragment);
					// The back stack entry lets Back return from the detail view to the list.
					transaction.addToBackStack(null);
					// This commits even after the activity has saved its state, at the cost that
					// the transaction may be lost if that state is later restored.
					transaction.commitAllowingStateLoss();
				}

			});
		}

		return convertView;
	}

	private static class NewsRowHolder {
		TextView titleView;
		TextView dateView;
		LinearLayout layout;
	}
}
