/*
 * Fetches the current service status entries and shows them in a pull-to-refresh list, with a
 * message when there are none or the request fails. onCreate starts the first fetch before any
 * view exists. The callback fills the services field and calls showServices, which does nothing
 * until onCreateView has bound the views. onCreateView binds the views, shows whatever the field
 * holds or starts a load if none has begun, and sets pull-to-refresh to fetch again into a new
 * list.
 */
package app.assistive;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.like.LikeButton;

import app.amt.TransitCallback;
import app.amt.ServiceStatusClient;
import app.lines.LineStatusArrayAdapter;
import app.transit.ServiceStatus;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ServiceStatusFragment extends Fragment {

    /**
     * Null until the first load starts; after that it holds the latest load's list, which stays
     * empty until that load's callback delivers data.
     */
    private List<ServiceStatus> services;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ListView servicesList;
    private TextView emptyText;

    private void showServices() {
        // Before the view is made there is nothing to show; onCreateView shows the list then.
        if (getContext() == null || progressBar == null)
            return;
        // The empty branch shows the "no services" text in place of the list and is the only
        // branch that stops the refresh spinner.
        if (!services.isEmpty()) {
            progressBar.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.GONE);
            servicesList.setVisibility(View.VISIBLE);
            // A new adapter is set on each call, so the list reflects the current contents of
            // services.
            LineStatusArrayAdapter adapter = new LineStatusArrayAdapter(services, getContext());
            servicesList.setAdapter(adapter);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.nessunServizio));
            servicesList.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadServices() {
        // Each load starts from a new empty list; the callback fills whatever list the field holds
        // when it runs, in place of its earlier items.
        services = new ArrayList<>();
        ServiceStatusClient client = new ServiceStatusClient(getContext());
        client.fetchServiceStatus(new TransitCallback() {
            @Override
            public void onError(String message) {
                // Callbacks can arrive after the fragment is detached, or before its view is made;
                // then the views are not touched.
                if (getContext() == null || progressBar == null)
                    return;
                progressBar.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.noServizio);
                servicesList.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onListReceived(List<Object> result) {
                // There is no progressBar check here because showServices makes it, so data that
                // arrives before onCreateView is kept and shown once the view is built.
                if (getContext() == null)
                    return;
                // A null result leaves both the list and the views unchanged.
                if (result != null) {
                    services.clear();
                    for (int i = 0; i < result.size(); i++) {
                        // Each element is cast, so anything that is not a ServiceStatus throws
                        // ClassCastException.
                        services.add((ServiceStatus) result.get(i));
                    }
                    showServices();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the fetch here instead of in onCreateView avoids repeating it when the view is
        // rebuilt from the back stack.
        loadServices();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stato_servizio, container, false);
        // Without an activity, the NullPointerException from requireNonNull is logged and the bare
        // layout is returned with no views bound; progressBar stays null, so later callbacks leave
        // the views alone.
        try {
            ((GlobalVars) Objects.requireNonNull(getActivity()).getApplication()).setSectionTitle(getString(R.string.menu_stato_del_servizio));
        } catch (NullPointerException e) {
            Log.e("StatoServizio", getString(R.string.nullPointerException));
            return view;
        }
        // header
        ImageView imageViewheader = view.findViewById(R.id.iconBar);
        imageViewheader.setImageResource(R.drawable.ic_statoservizio);
        TextView textViewheader = view.findViewById(R.id.nome);
        textViewheader.setText(R.string.menu_stato_del_servizio);

        LikeButton favorito = view.findViewById(R.id.addPreferiti);
        favorito.setVisibility(View.INVISIBLE);

        progressBar = view.findViewById(R.id.progressBar);
        refreshLayout = view.findViewById(R.id.swiperefresh);
        servicesList = view.findViewById(R.id.listaStati);

        emptyText = view.findViewById(R.id.noNews);

        // After onCreate the field is normally an empty list here, so the empty-state text shows
        // until the callback fills the list and calls showServices again.
        if (services == null)
            loadServices();
        else {
            showServices();
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadServices();
                // The spinner is turned off as soon as the new fetch starts; the results replace
                // the list when the callback arrives.
                refreshLayout.setRefreshing(false);
            }
        });


        /*
          Texview info stato del servizio
         */
        Spanned textHtml = Html.fromHtml(getString(R.string.aggiornamenti_servizio));
        TextView notiziaTextView = view.findViewById(R.id.txtAggiornamento);
        notiziaTextView.setText(textHtml);
        // The info text is parsed as HTML, and LinkMovementMethod makes its links tappable.
        notiziaTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }
}
