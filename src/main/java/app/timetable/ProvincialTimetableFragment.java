/*
 * Builds the provincial service page and registers the fragment as the click listener of four
 * cards. onClick maps the tapped card's id to one of four ServiceUrls constants and hands it to an
 * ACTION_VIEW intent.
 */
package app.timetable;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;
import app.urls.ServiceUrls;

/**
 * The provincial service's pages: timetables, stop maps of the city and of the Riviera, and the
 * motorway runs' warnings, each opened in the browser.
 */
public class ProvincialTimetableFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Stays null for any id other than the four cards, so such clicks do nothing.
        String url = null;
        switch (v.getId()) {
            case R.id.cardViewGtp:
                url = ServiceUrls.gtpUrl;
                break;
            case R.id.cardViewPaline:
                url = ServiceUrls.palinaMapUrl;
                break;
            case R.id.cardViewRiviera:
                url = ServiceUrls.rivieraMapUrl;
                break;
            case R.id.cardViewAutostradali:
                url = ServiceUrls.highwayWarningsUrl;
                break;
        }
        // startActivity throws ActivityNotFoundException when no installed app can open the URL.
        if (url != null)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_provinciale, container, false);
        ((ImageView) view.findViewById(R.id.imageViewHeader)).setImageResource(R.drawable.irizar3);
        ((ImageView) view.findViewById(R.id.iconBar)).setImageResource(R.drawable.ic_orari_bus);
        ((TextView) view.findViewById(R.id.nome)).setText(R.string.provinciale);
        view.findViewById(R.id.addPreferiti).setVisibility(View.INVISIBLE);
        // Must list the same ids as the switch in onClick: a card added here without a case there
        // opens nothing.
        for (int id : new int[]{R.id.cardViewGtp, R.id.cardViewPaline, R.id.cardViewRiviera, R.id.cardViewAutostradali})
            view.findViewById(id).setOnClickListener(this);
        return view;
    }
}
