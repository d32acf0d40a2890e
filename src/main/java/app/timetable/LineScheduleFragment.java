/*
 * Shows the page for one transit line. It reads the arguments id, header and icona, plus the flags
 * preferiti, taxibus, fermate and percorso, and loads the line from DatabaseHelper. It then fills
 * the title, description and two direction rows and wires a favourites toggle. Taps on a direction
 * row or the all-times area push a new fragment that carries id, header and icona. The stops and
 * route buttons first open a direction dialog, whose choice is handled by StopsClickListener or
 * VariantClickListener. The fields set in initializeView are read later by these click handlers.
 */
package app.timetable;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.like.LikeButton;
import com.like.OnLikeListener;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.List;

import app.amt.AnalyticsLogger;
import app.amt.AppUtils;
import app.amt.DatabaseHelper;
import app.transit.Line;

public class LineScheduleFragment extends Fragment implements View.OnClickListener {

    private DatabaseHelper repository;
    /**
     * Holds the direction dialog currently shown, so the inner listeners can dismiss it before
     * navigating.
     */
    private AlertDialog variantDialog;
    /**
     * Taken from the "id" argument and sent to every fragment this page opens.
     */
    private String lineId;
    /**
     * Set only when the line loads, and shown as the two choices in the direction dialogs.
     */
    private String startEndLabel, endStartLabel;
    /**
     * Reused for every navigation from this page and from the inner listeners.
     */
    private FragmentTransaction transaction;
    private Activity activity;
    /**
     * The page root, dimmed to half opacity while a dialog is open and restored to full when it
     * closes.
     */
    private ConstraintLayout container;
    /**
     * Copied from the "header" and "icona" arguments so they can be forwarded to the next
     * fragment.
     */
    private int headerIcon, lineIcon;

    /**
     * Replaced in loadFavoriteLines by a helper built from the current context, and getLine later
     * uses that replacement.
     */
    public LineScheduleFragment() {
        repository = new DatabaseHelper(getContext());
    }

    /**
     * Returns null after showing an alert if the query throws; the favourites loop below treats
     * null as an empty list.
     */
    private List<Line> loadFavoriteLines() {
        List<Line> returnList = null;
        // This instance is the one getLine uses later, so this method must run before the getLine
        // call, as it does in initializeView.
        repository = new DatabaseHelper(getContext());
        try {
            returnList = repository.getFavoriteLines();
        } catch (Exception e) {
            AppUtils.showAlert(this.getContext(), "", e.getMessage());
        }
        return returnList;
    }

    @NonNull
    private View initializeView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached so onClick can build its AlertDialogs from the same activity.
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_orari_universali, container, false);
        this.container = view.findViewById(R.id.contenitore);

        TextView descrizioneLinea = view.findViewById(R.id.descrizioneLinea);

        TableRow rowStartEnd = view.findViewById(R.id.rowStartEnd);
        TableRow rowEndStart = view.findViewById(R.id.rowEndStart);

        ConstraintLayout buttonFermate = view.findViewById(R.id.fermate);
        ConstraintLayout buttonPercorso = view.findViewById(R.id.percorso);

        ImageView headerImage = view.findViewById(R.id.imageViewHeader);
        ImageView iconaImage = view.findViewById(R.id.iconBar);
        TextView nome = view.findViewById(R.id.nome);
        LikeButton addFavorites = view.findViewById(R.id.addPreferiti);
        addFavorites.setEnabled(true);

        TextView OrariStartEnd = view.findViewById(R.id.OrariStartEnd);
        TextView OrariEndStart = view.findViewById(R.id.OrariEndStart);
        CardView fermate = view.findViewById(R.id.cardViewFermate);
        CardView percorso = view.findViewById(R.id.cardViewPercorso);
        TextView otherText = view.findViewById(R.id.txtTestoAggiuntivo);
        LinearLayout allTimes = view.findViewById(R.id.layoutTuttiOrari);

        Bundle args = getArguments();
        if (args != null) {
            headerImage.setImageResource(args.getInt("header"));
            headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconaImage.setImageResource(args.getInt("icona"));
            List<Line> preferiti = loadFavoriteLines();
            lineId = args.getString("id");
            GlobalVars globalVars = (GlobalVars)activity.getApplication();
            globalVars.getAnalyticsLogger().logLineSelected(lineId);
            if (lineId != null) {
                // The four listed ids get an update notice and VLB-00 gets its own text;
                // LinkMovementMethod makes the links in the HTML tappable.
                switch (lineId) {
                    case "NVB-00":
                    case "FGC-00":
                    case "FGR-00":
                    case "FRI-00":
                        otherText.setText(Html.fromHtml(getString(R.string.navebus_aggiornamenti)));
                        otherText.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    case "VLB-00":
                        otherText.setText(Html.fromHtml(getString(R.string.volabus_testo_aggiuntivo)));
                        otherText.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                }
            }
            // Bundle.getBoolean returns false for a missing key, so the favourites toggle is
            // hidden unless the caller asks for it.
            if (!args.getBoolean("preferiti"))
                addFavorites.setVisibility(View.INVISIBLE);
            addFavorites.setEnabled(true);
            addFavorites.setOnLikeListener(new OnLikeListener() {
                // The listener keeps its own helper, created once when the listener is built.
                final DatabaseHelper database = new DatabaseHelper(LineScheduleFragment.this.getContext());

                @Override
                public void liked(LikeButton likeButton) {
                    try {
                        // On failure the alert is shown and the method returns, so the success
                        // toast appears only after the database call succeeds.
                        database.addFavoriteLine(lineId);
                    } catch (Exception e) {
                        AppUtils.showAlert(LineScheduleFragment.this.getContext(), "", e.getMessage());
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.aggiunto_preferiti, Toast.LENGTH_LONG).show();
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    try {
                        database.removeFavoriteLine(lineId);
                    } catch (Exception e) {
                        AppUtils.showAlert(LineScheduleFragment.this.getContext(), "", e.getMessage());
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.rimosso_preferiti, Toast.LENGTH_LONG).show();
                }
            });
            // The toggle starts as liked when any saved favourite has a code equal to lineId; a
            // null list skips the loop.
            for(int i = 0; preferiti != null && i < preferiti.size(); i++)
                if (preferiti.get(i).getCode().equals(lineId))
                    addFavorites.setLiked(true);
            Line line = null;
            try {
                // If this throws, the alert is shown, line stays null, and the invalid-line dialog
                // below runs.
                line = repository.getLine(lineId);
            } catch (Exception e) {
                AppUtils.showAlert(this.getContext(), "", e.getMessage());
            }
            headerIcon = args.getInt("header");
            lineIcon = args.getInt("icona");
            if (line != null) {
                // The two labels are crossed against the names. Suppose start is "A" and end is
                // "B". Then startEndLabel is "B" and endStartLabel is "A", while OrariStartEnd
                // reads (A, B).
                endStartLabel = line.getStart();
                startEndLabel = line.getEnd();
                // A fixed set of ids show a named title. Every other line shows the "linea" string
                // followed by its name.
                switch (lineId) {
                    case "NVB-00":
                        nome.setText(R.string.navebus);
                        break;
                    case "FGR-00":
                        nome.setText(R.string.cremagliera_granarolo);
                        break;
                    case "FGC-00":
                        nome.setText(R.string.genova_casella);
                        break;
                    case "VLB-00":
                        nome.setText(R.string.volabus);
                        break;
                    case "ANN-00":
                        nome.setText(R.string.sant_anna);
                        break;
                    case "AIR-00":
                        nome.setText(getString(R.string.genova_airlink));
                        break;
                    case "FRI-00":
                        nome.setText(R.string.zecca_righi);
                        break;
                    default:
                        nome.setText(String.format("%s %s", getString(R.string.linea), line.getName()));
                        break;
                }
                // The line's description must be non-null, and
                // when it is empty the view keeps its layout visibility.
                String descrizione = line.getDescription();
                if (!descrizione.isEmpty()) {
                    descrizioneLinea.setVisibility(View.VISIBLE);
                    descrizioneLinea.setText(descrizione);
                }
                // The taxibus card is shown only when the "taxibus" flag is true.
                if (args.getBoolean("taxibus"))
                    view.findViewById(R.id.cardViewTaxibus).setVisibility(View.VISIBLE);
                // xml_start_end takes two names, so the first row reads (start, end) and the
                // second reads (end, start).
                OrariStartEnd.setText(getString(R.string.xml_start_end, line.getStart(), line.getEnd()));
                OrariEndStart.setText(getString(R.string.xml_start_end, line.getEnd(), line.getStart()));
                // Click listeners are registered only when the line loaded, so with no line these
                // rows and buttons do nothing and onClick never sees unset labels.
                rowStartEnd.setOnClickListener(this);
                rowEndStart.setOnClickListener(this);
                buttonFermate.setOnClickListener(this);
                buttonPercorso.setOnClickListener(this);
                allTimes.setOnClickListener(this);
                // A missing "fermate" or "percorso" key reads as false and hides the matching
                // card.
                if (!args.getBoolean("fermate"))
                    fermate.setVisibility(View.GONE);
                if (!args.getBoolean("percorso"))
                    percorso.setVisibility(View.GONE);
            }
            else {
                // Uses the framework AlertDialog, and its OK button runs removeLineAndClose.
                new android.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.error_linea_non_valida))
                        .setPositiveButton(getString(android.R.string.ok), this::removeLineAndClose).show();
            }
        }
        else {
            // Without arguments the page pops itself off the back stack, but the inflated view is
            // still returned.
            if (getActivity() != null)
                getActivity().getSupportFragmentManager().popBackStack();
            Toast.makeText(LineScheduleFragment.this.getActivity(), getString(R.string.errore), Toast.LENGTH_LONG).show();
        }
        return view;
    }

    private void resetContainerAlpha(DialogInterface dialog, int which) {
        // Undoes the dimming when the route dialog's cancel button is pressed.
        container.setAlpha(1f);
    }

    /**
     * Removes the line from favourites, then closes the dialog and pops this page; any exception
     * from the removal is ignored, so the page still closes.
     */
    private void removeLineAndClose(DialogInterface dialog, int which) {
        try {
            DatabaseHelper repository = new DatabaseHelper(getContext());
            repository.removeFavoriteLine(lineId);
        } catch (Exception e) {
        }
        dialog.dismiss();
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        // Stays null in both dialog cases, so the navigation block at the end runs only for the
        // direction rows and the all-times area.
        Fragment fragment = null;
        Bundle args = new Bundle();

        switch (v.getId()) {
            case R.id.fermate:
                // Dims the page; the cancel button or the dismiss listener below sets it back to
                // full opacity.
                container.setAlpha(0.5f);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = requireActivity().getLayoutInflater();
                // Inflated with a null root because the dialog supplies the parent when the view
                // is set.
                View view = inflater.inflate(R.layout.layout_seleziona_variante, null);
                StopsClickListener listener = new StopsClickListener();
                TextView startEnd = view.findViewById(R.id.startEnd);
                TextView endStart = view.findViewById(R.id.endStart);
                startEnd.setText(startEndLabel);
                endStart.setText(endStartLabel);
                startEnd.setOnClickListener(listener);
                endStart.setOnClickListener(listener);
                builder.setView(view)
                        .setNegativeButton(getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        container.setAlpha(1f);
                                    }
                                });
                variantDialog = builder.create();
                variantDialog.show();
                // The dismiss listener also restores opacity when the dialog closes by back press,
                // by an outside tap, or by an inner listener's dismiss call.
                variantDialog.setOnDismissListener(dialog -> container.setAlpha(1f));
                break;
            case R.id.rowStartEnd:
                // "andata" true matches the first row, whose text is (start, end); false matches
                // the reversed row.
                args.putBoolean("andata", true);
                fragment = new LineTimetableFragment();
                break;
            case R.id.rowEndStart:
                args.putBoolean("andata", false);
                fragment = new LineTimetableFragment();
                break;
            // For "NVB-00" the field becomes "NVB", and later clicks on this page send that
            // shortened id; an id without "-" stays as it is.
            case R.id.layoutTuttiOrari:
                // keep only the part of the line id before the "-" suffix
                lineId = lineId.split("-")[0];
                // A new logger is built for this tap rather than using the one held by GlobalVars.
                AnalyticsLogger analytics = new AnalyticsLogger(getContext());
                analytics.logSelectContent("allSchedule", "Orari");
                fragment = new AllSchedulesFragment();
                break;
            case R.id.percorso:
                container.setAlpha(0.5f);
                AlertDialog.Builder variantBuilder = new AlertDialog.Builder(activity);
                LayoutInflater variantInflater = requireActivity().getLayoutInflater();
                View variantView = variantInflater.inflate(R.layout.layout_seleziona_variante, null);
                VariantClickListener variantListener = new VariantClickListener();
                TextView routeStartEnd = variantView.findViewById(R.id.startEnd);
                TextView routeEndStart = variantView.findViewById(R.id.endStart);
                routeStartEnd.setText(startEndLabel);
                routeEndStart.setText(endStartLabel);
                routeStartEnd.setOnClickListener(variantListener);
                routeEndStart.setOnClickListener(variantListener);
                // resetContainerAlpha serves as the cancel handler, doing the same job as the
                // anonymous listener in the stops case.
                variantBuilder.setView(variantView).setNegativeButton(getString(android.R.string.cancel),this::resetContainerAlpha);
                variantDialog = variantBuilder.create();
                variantDialog.show();
                variantDialog.setOnDismissListener(dialog -> container.setAlpha(1f));
                break;
        }

        if (fragment != null) {
            if (getFragmentManager() != null) {
                // Every pushed fragment gets the current lineId, which is the shortened id after
                // an all-times tap, together with both icons.
                args.putString("id", lineId);
                args.putInt("header", headerIcon);
                args.putInt("icona", lineIcon);
                fragment.setArguments(args);
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainer, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All setup lives in initializeView, which also sets the fields the click handlers rely
        // on.
        return initializeView(inflater, container, savedInstanceState);
    }

    /**
     * Handles the direction picked in the stops dialog and opens StopsFragment with the line id,
     * the header, the stops icon and a "direzione" title.
     */
    class StopsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Bundle stopsArgs = new Bundle();
            Fragment fragment = null;

            stopsArgs.putString("id", lineId);
            stopsArgs.putInt("header", headerIcon);
            stopsArgs.putInt("icona", R.drawable.ic_fermate);

            switch (v.getId()) {
                case R.id.startEnd:
                    stopsArgs.putBoolean("andata", true);
                    // With start "A" and end "B", this row shows "B" and sends "direzione" built
                    // from (A, B), the same order as OrariStartEnd.
                    stopsArgs.putString("direzione", getString(R.string.xml_start_end, endStartLabel, startEndLabel));
                    fragment = new StopsFragment();
                    fragment.setArguments(stopsArgs);
                    break;
                case R.id.endStart:
                    stopsArgs.putBoolean("andata", false);
                    // With start "A" and end "B", this row shows "A" and sends "direzione" built
                    // from (B, A), the same order as OrariEndStart.
                    stopsArgs.putString("direzione", getString(R.string.xml_start_end, startEndLabel, endStartLabel));
                    fragment = new StopsFragment();
                    fragment.setArguments(stopsArgs);
                    break;
            }

            if (fragment != null) {
                if (getFragmentManager() != null) {
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, fragment);
                    // The dialog is dismissed before the commit; its dismiss listener then
                    // restores the page opacity.
                    variantDialog.dismiss();
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Handles the direction picked in the route dialog and opens TimetableMapFragment with only
     * the line id and the "andata" flag, without the header or icon.
     */
    class VariantClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Fragment fragment = null;
            Bundle variantArgs = new Bundle();
            variantArgs.putString("id", lineId);
            switch (v.getId()) {
                case R.id.startEnd:
                    variantArgs.putBoolean("andata", true);
                    fragment = new TimetableMapFragment();
                    fragment.setArguments(variantArgs);
                    break;
                case R.id.endStart:
                    variantArgs.putBoolean("andata", false);
                    fragment = new TimetableMapFragment();
                    fragment.setArguments(variantArgs);
                    break;
            }

            if (fragment != null) {
                if (getFragmentManager() != null) {
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, fragment);
                    // Dismissing here triggers the dismiss listener set in onClick, which undims
                    // the page before it is replaced.
                    variantDialog.dismiss();
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }
}
