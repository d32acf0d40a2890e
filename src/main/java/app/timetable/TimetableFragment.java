/*
 * Shows the next metro departures for two directions and links to fuller timetable screens. On
 * view creation, it dims the page and starts one request per direction. Their callbacks call
 * showTimes or showError, which fill that direction's three text views and undim the page.
 * forwardTimes and backwardTimes are written by TimetableCallback and read when a variant is
 * picked in the stops dialog. Buttons open LineTimetableFragment, and dialog entries open
 * MetroPredictionsFragment; both replace fragmentContainer and are added to the back stack.
 */
package app.timetable;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.like.LikeButton;

import it.genova.amt.app.R;
import app.amt.TimetableClient;
import app.transit.Journey.Direction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TimetableFragment extends Fragment implements View.OnClickListener {

    /**
     * The station id of the metro line, also used by onClick and TimetableCallback.
     */
    final String stationId = "MM-00";

    private ConstraintLayout layout;
    private Activity activity;
    private View rootView;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private TextView rbMinutesText;
    private TextView rbHour1Text;
    private TextView rbHour2Text;
    private TextView brMinutesText;
    private TextView brHour1Text;
    private TextView brHour2Text;

    /**
     * Set in onAttach and read by loadTimetable and TimetableCallback to build timetable clients.
     */
    Context context;

    /**
     * Full departure lists for the service day, one per direction. Each stays null until its
     * request succeeds, and is passed to MetroPredictionsFragment as it is.
     */
    ArrayList<Date> forwardTimes;
    ArrayList<Date> backwardTimes;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        activity = getActivity();

        rootView = inflater.inflate(R.layout.fragment_orarimetro, parent, false);
        layout = rootView.findViewById(R.id.constraintLayout);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        ImageView imageView = rootView.findViewById(R.id.imageViewHeader);
        imageView.setImageResource(R.drawable.iv_orarimetro_trim);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ImageView iconBar = rootView.findViewById(R.id.iconBar);
        iconBar.setImageResource(R.drawable.metro_blu);

        TextView nome = rootView.findViewById(R.id.nome);
        nome.setText(R.string.metropolitana);

        LikeButton addPreferiti = rootView.findViewById(R.id.addPreferiti);
        addPreferiti.setVisibility(View.GONE);

        rbMinutesText = rootView.findViewById(R.id.RBminuti);
        rbHour1Text = rootView.findViewById(R.id.RBora1);
        rbHour2Text = rootView.findViewById(R.id.RBora2);
        brMinutesText = rootView.findViewById(R.id.BRminuti);
        brHour1Text = rootView.findViewById(R.id.BRora1);
        brHour2Text = rootView.findViewById(R.id.BRora2);
        Button linea1RB = rootView.findViewById(R.id.orariButtonRB);
        linea1RB.setOnClickListener(this);
        Button linea1BR = rootView.findViewById(R.id.orariButtonBR);
        linea1BR.setOnClickListener(this);
        CardView metroFermate = rootView.findViewById(R.id.cardViewMetroFermate);
        metroFermate.setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.progress_circular);
        // Half opacity while loading. Whichever direction answers first, through showTimes or
        // showError, restores full opacity.
        rootView.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);

        // The two requests run independently. Each callback updates only its own direction's text
        // views, so either may finish first.
        loadTimetable(Direction.FORWARD);
        loadTimetable(Direction.BACKWARD);

        refreshLayout.setOnRefreshListener(this::refreshAll);

        return rootView;
    }

    /**
     * Stops the spinner at once. The page is not dimmed again, and the texts are replaced as
     * answers arrive.
     */
    private void refreshAll() {
        loadTimetable(Direction.FORWARD);
        loadTimetable(Direction.BACKWARD);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Puts the error text in the first hour view and hides the other two views for that direction.
     * When detached (no context), it returns without touching any view.
     */
    final void showError(Direction direction) {
        if (getContext() == null) {
            return;
        }
        if (direction == Direction.FORWARD) {
            rbHour1Text.setText(R.string.onerror_timetable);
            rbMinutesText.setVisibility(View.GONE);
            rbHour2Text.setVisibility(View.GONE);
        } else if (direction == Direction.BACKWARD) {
            brHour1Text.setText(R.string.onerror_timetable);
            brMinutesText.setVisibility(View.GONE);
            brHour2Text.setVisibility(View.GONE);
        }
        // Undims the page even if the other direction is still loading.
        rootView.setAlpha(1.0f);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void loadTimetable(Direction direction) {
        Calendar calendar = Calendar.getInstance();
        // Before 4 AM the previous day's service is still running
        if (calendar.get(Calendar.HOUR_OF_DAY) < 4) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        Date today = calendar.getTime();
        TimetableClient client = new TimetableClient(context);
        // The same Date goes to both the client and the callback, so the next-day lookup counts
        // from this service day.
        client.fetchVariantTimetable(stationId, direction, today, new TimetableCallback(this, direction, today));
    }

    final void showTimes(ArrayList<Date> times, Direction direction) {
        if (getContext() == null) {
            return;
        }
        // Three times are needed: one fills the countdown and two fill the hour views. Fewer, even
        // after the next-day lookup, shows the error text instead.
        if (times.size() < 3) {
            showError(direction);
            return;
        }
        TextView minutesText, hour1Text, hour2Text;
        if (direction == Direction.FORWARD) {
            minutesText = rbMinutesText;
            hour1Text = rbHour1Text;
            hour2Text = rbHour2Text;
        } else {
            minutesText = brMinutesText;
            hour1Text = brHour1Text;
            hour2Text = brHour2Text;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Date nextTime = times.get(0);
        Date now = new Date();

        // Integer division truncates. For example, 12 min 59 s gives 12. 130 minutes takes the
        // hours branch and shows 2. Under a minute gives 0 and the "now" text. Exactly 60 still
        // shows as minutes.
        long minutes = (nextTime.getTime()-now.getTime())/(1000 * 60);
        if (minutes > 60){
            minutesText.setText(getString(R.string.ore,String.valueOf(minutes/60)));
        } else if (minutes == 0) {
            minutesText.setText(R.string.adesso);
        } else {
            minutesText.setText(getString(R.string._minuti, String.valueOf(minutes)));
        }

        hour1Text.setText(simpleDateFormat.format(times.get(1)));
        hour2Text.setText(simpleDateFormat.format(times.get(2)));
        // Made visible again because showError may have hidden them. hour1Text is never hidden,
        // only overwritten.
        minutesText.setVisibility(View.VISIBLE);
        hour2Text.setVisibility(View.VISIBLE);

        rootView.setAlpha(1.0f);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View current) {
        // Every destination gets the same header image, icon and station id. The cases below add
        // the "andata" direction flag, and for the row ids also "barrata".
        Bundle arguments = new Bundle();
        Fragment fragment = null;
        arguments.putInt("header", R.drawable.iv_orarimetro_trim);
        arguments.putInt("icona", R.drawable.metro_blu);
        arguments.putString("id", stationId);

        switch (current.getId()) {
            case R.id.rowStartEnd:
                arguments.putBoolean("barrata", true);
                arguments.putBoolean("andata", true);
                fragment = new LineTimetableFragment();
                fragment.setArguments(arguments);
                break;
            case R.id.orariButtonRB:
                arguments.putBoolean("andata", true);
                fragment = new LineTimetableFragment();
                fragment.setArguments(arguments);
                break;
            case R.id.rowEndStart:
                arguments.putBoolean("barrata", true);
                arguments.putBoolean("andata", false);
                fragment = new LineTimetableFragment();
                fragment.setArguments(arguments);
                break;
            case R.id.orariButtonBR:
                arguments.putBoolean("andata", false);
                fragment = new LineTimetableFragment();
                fragment.setArguments(arguments);
                break;
            case R.id.cardViewMetroFermate:
                // The page stays dimmed while the dialog is open; closing it restores the alpha.
                layout.setAlpha(0.5f);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Inflated with no parent because the dialog attaches it through setView.
                final View dialogView = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.layout_seleziona_variante, null);
                VariantClickListener elementsOnClick = new VariantClickListener();
                final TextView brBrignole = dialogView.findViewById(R.id.startEnd);
                final TextView brRivarolo = dialogView.findViewById(R.id.endStart);
                brBrignole.setText(R.string.rivarolo_brin_stazione_brignole);
                brRivarolo.setText(R.string.stazione_brignole_rivarolo_brin);
                brBrignole.setOnClickListener(elementsOnClick);
                brRivarolo.setOnClickListener(elementsOnClick);
                builder.setView(dialogView)
                        .setNegativeButton(android.R.string.cancel, (dialog1, id) -> TimetableFragment.this.onDialogCancel(dialog1, id));
                dialog = builder.create();
                dialog.show();
                dialog.setOnDismissListener(d -> layout.setAlpha(1));
        }

        // Only the four timetable cases set a fragment; the dialog case leaves it null, so nothing
        // is committed. commitAllowingStateLoss lets the commit run even after state is saved, but
        // that transaction can be lost if state is later restored.
        if (fragment != null && getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    private void onDialogCancel(DialogInterface dialog, int id) {
        layout.setAlpha(1);
    }

    /**
     * An inner class, so it reads forwardTimes, backwardTimes and dialog from the enclosing
     * fragment.
     */
    class VariantClickListener implements View.OnClickListener {
        @Override
        public void onClick(View current) {

            Bundle bundle = new Bundle();
            Fragment fragment = null;
            bundle.putString("id", "Metropolitana");
            bundle.putInt("header", R.drawable.iv_orarimetro_trim);
            bundle.putInt("icona", R.drawable.metro_blu);

            switch (current.getId()) {
                case R.id.startEnd:
                    bundle.putBoolean("andata", true);
                    // The list stored by TimetableCallback for this direction, or null if that
                    // request never succeeded.
                    bundle.putSerializable("orari", forwardTimes);
                    fragment = new MetroPredictionsFragment();
                    fragment.setArguments(bundle);
                    break;
                case R.id.endStart:
                    bundle.putBoolean("andata", false);
                    bundle.putSerializable("orari", backwardTimes);
                    fragment = new MetroPredictionsFragment();
                    fragment.setArguments(bundle);
                    break;
            }

            if (fragment != null && getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainer, fragment);
                // Dismissing here also fires the dismiss listener, which restores the page alpha
                // before the new fragment replaces it.
                dialog.dismiss();
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
