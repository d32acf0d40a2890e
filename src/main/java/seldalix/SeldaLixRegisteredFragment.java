/*
 * Shows the pass stored in AppPreferences: holder photo and name, subscription and card details,
 * card number, registration date, a daily verification code and a CODE_128 barcode of the card
 * number. onCreateView fills the views from the stored copy and opens an error dialog for each
 * missing field, so several can stack. onResume raises brightness and asks SeldaLixClient to
 * verify the registration; a positive answer redraws the details and saves changed fields back,
 * while a not-found answer clears the stored pass and leaves the screen. Removal goes through
 * server deregistration in removeSeldaLix, and onPause restores brightness and stops the icon
 * animation.
 */
package seldalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import it.genova.amt.app.R;
import it.genova.amt.app.SplashActivity;
import app.amt.AnalyticsLogger;
import app.amt.AppPreferences;
import app.amt.SeldaLixCallback;
import app.amt.SeldaLixClient;
import app.transit.CardData;
import it.genova.amt.app.vars.GlobalVars;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class SeldaLixRegisteredFragment extends Fragment {

    /**
     * Defaults kept when no activity is attached; otherwise replaced by the full screen width and
     * a fifth of the screen height.
     */
    protected int barcodeWidth = 1500;
    protected int barcodeHeight = 480;

    protected ProgressBar progressBar;

    /**
     * Stored copy loaded in onCreateView; when nothing is stored it is null and onResume skips
     * verification. Its subscription type, card expiry and validity are overwritten when the
     * server reports different values.
     */
    protected CardData seldaLix;

    protected TextView subscriptionTypeView;
    protected TextView validityView;
    protected TextView cardExpiryView;
    protected TextView verificationCodeView;
    protected TextView nextRenewalView;

    protected SplashActivity.IconSequenceTimer iconAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_city_pass_registered, container, false);
        progressBar = layout.findViewById(R.id.progressVerifica);
        ImageView pictureView = layout.findViewById(R.id.imgFoto);
        TextView nameView = layout.findViewById(R.id.txtNomeTitolare);
        subscriptionTypeView = layout.findViewById(R.id.txtTipoAbbonamento);
        validityView = layout.findViewById(R.id.txtValidita);
        cardExpiryView = layout.findViewById(R.id.txtScadenzaCarta);
        TextView cardNumberView = layout.findViewById(R.id.txtNumeroCarta);
        verificationCodeView = layout.findViewById(R.id.txtVerificationCode);
        nextRenewalView = layout.findViewById(R.id.txtProssimoRinnovo);
        TextView registrationView = layout.findViewById(R.id.txtRegistrazioneCarta);
        ImageView barcodeView = layout.findViewById(R.id.imgBarcodeTessera);
        //Initialize icons
        LinkedList<ImageView> transportIcons = new LinkedList<>();
        transportIcons.add(layout.findViewById(R.id.imgBus));
        transportIcons.add(layout.findViewById(R.id.imgMetro));
        transportIcons.add(layout.findViewById(R.id.imgFunicolare));
        transportIcons.add(layout.findViewById(R.id.imgAscensore));
        transportIcons.add(layout.findViewById(R.id.imgNave));
        transportIcons.add(layout.findViewById(R.id.imgTreno));
        // The animation starts before the stored pass is checked, so it also runs on the error
        // path; onPause cancels it.
        iconAnimator = new SplashActivity.IconSequenceTimer(transportIcons);
        iconAnimator.start();

        Activity activity = getActivity();
        // Throws at once if detached, before any view text or preference access below.
        Objects.requireNonNull(activity);
        ((GlobalVars) activity.getApplication()).setSectionTitle(getString(R.string.seldalix));
        seldaLix = new AppPreferences(getContext()).loadSeldaLix();
        // Without a stored pass the error dialog is shown and the layout is returned with its
        // placeholders, with no barcode and no click listeners.
        if (seldaLix == null) {
            showVisualizationError();
            return layout;
        }

        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            barcodeWidth = size.x;
            // width*(y/(width*5)) reduces to y/5: a 1080x2340 screen gives a 1080x468 barcode.
            double screenRatio = size.y / (barcodeWidth * 5.0);

            barcodeHeight = (int) (barcodeWidth * screenRatio);
        }

        if (seldaLix.getPhoto() != null) {
            pictureView.setImageBitmap(seldaLix.getPhoto());
        } else {
            showVisualizationError();
        }

        if (seldaLix.firstName != null && seldaLix.lastName != null) {
            nameView.setText(String.format("%s %s", seldaLix.firstName, seldaLix.lastName));
        } else {
            showVisualizationError();
        }

        // The stored validity goes in as the expiryDate argument and is parsed there as a date;
        // onCardVerified later redraws these fields with the server's values.
        showCardDetails(seldaLix.subscriptionType, seldaLix.cardExpiry, seldaLix.validity, seldaLix.nextRenewal);

        if (seldaLix.cardNumber != null) {
            cardNumberView.setText(String.format("N° %s", seldaLix.cardNumber));
        } else {
            showVisualizationError();
        }

        if (seldaLix.registrationDate != null) {
            // The registration date is formatted in the device locale, unlike the verification
            // code, which uses Italian formatting.
            registrationView.setText(String.format(getString(R.string.tessera_registrata_il), new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(seldaLix.registrationDate)));
        } else {
            showVisualizationError();
        }
        Calendar cal = Calendar.getInstance();
        // Verification code: day of year, day of week and week of year
        verificationCodeView.setText(String.format(Locale.ITALY, "%03d %d %d", cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK) - 1, cal.get(Calendar.WEEK_OF_YEAR)));

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(Objects.toString(seldaLix.cardNumber, ""), BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight);
            // Set bits become black and the rest 0, which is transparent in ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
            for (int barcodeActualWidth = 0; barcodeActualWidth < barcodeWidth; barcodeActualWidth++) {
                for (int barcodeActualHeight = 0; barcodeActualHeight < barcodeHeight; barcodeActualHeight++)
                    bitmap.setPixel(barcodeActualWidth, barcodeActualHeight, bitMatrix.get(barcodeActualWidth, barcodeActualHeight) ? Color.BLACK : 0);
            }
            barcodeView.setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException e) {
            // a missing, empty or unencodable card number leaves the barcode empty
        }
        LinearLayout removeLayout = layout.findViewById(R.id.layoutRimuoviSeldaLix);
        removeLayout.setOnClickListener(this::showRemoveDialog);
        // These listeners are set only when a stored pass exists, so the dialogs they open can
        // read seldaLix.
        barcodeView.setOnClickListener(this::showCardNumberDialog);

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without an activity the early return also skips cancelling the icon animation.
        if (getActivity() == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getActivity().getWindow().setAttributes(layoutParams);
        iconAnimator.cancel();
    }

    private void showRemoveDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.rimozione_seldalix));
        // Yes starts server deregistration; the dialog closes right away, and the answer arrives
        // later through the callback.
        builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> confirmRemoval(dialog, which));
        builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> dismissDialog(dialog, which));
        builder.show();
    }

    private void confirmRemoval(DialogInterface dialog, int which) {
        removeSeldaLix();
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown before the guard; only onCardVerified and onError hide it again.
        progressBar.setVisibility(View.VISIBLE);
        if (getActivity() == null || seldaLix == null) {
            return;
        }
        ((GlobalVars) getActivity().getApplication()).getAnalyticsLogger().logEvent("Visualized");
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getActivity().getWindow().setAttributes(layoutParams);
        iconAnimator.start();
        //verify seldaLix
        SeldaLixClient client = new SeldaLixClient(getContext());
        // Only the verified, not-found and error answers act here; the other callbacks are left
        // empty.
        client.verifyRegistration(seldaLix, new SeldaLixCallback() {
            @Override
            public void onDeregistered() {
            }

            @Override
            public void onConflict() {
            }

            // Clears the stored pass and leaves the screen; invoked from the non-cancelable dialog
            // opened in onNotFound.
            private void onRemovedDialogOk(DialogInterface dialog, int which) {
                new AppPreferences(getContext()).clearSeldaLix();
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                dialog.dismiss();
            }

            @Override
            public void onCardReceived(CardData cardData) {
            }

            @Override
            public void onCardVerified(CardData cardData) {
                progressBar.setVisibility(View.GONE);
                showCardDetails(cardData.subscriptionType, cardData.cardExpiry, cardData.validity, cardData.nextRenewal);
                // The comparison ignores letter case and accepts nulls, so a change in case alone
                // triggers no save; the next renewal date is shown but neither compared nor
                // stored.
                if (!StringUtils.equalsIgnoreCase(seldaLix.cardExpiry, cardData.cardExpiry) || !StringUtils.equalsIgnoreCase(seldaLix.validity, cardData.validity) || !StringUtils.equalsIgnoreCase(seldaLix.subscriptionType, cardData.subscriptionType)) { //Data changed
                    //Update data
                    seldaLix.subscriptionType = cardData.subscriptionType;
                    seldaLix.cardExpiry = cardData.cardExpiry;
                    seldaLix.validity = cardData.validity;
                    // The in-memory copy is updated even when detached; only the save needs a
                    // context.
                    if (getContext() != null) {
                        new AppPreferences(getContext()).saveSeldaLix(seldaLix);
                    }
                }
                // The verification code takes the valid color; onError turns it red instead.
                verificationCodeView.setTextColor(Color.parseColor("#00964D"));
            }

            @Override
            public void onNotFound() {
                if (getContext() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.attenzione));
                builder.setMessage(getString(R.string.seldalix_non_piu_associato));
                builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onRemovedDialogOk(dialog, which));
                // Not cancelable, so the only way out is OK, which clears the pass.
                builder.setCancelable(false);
                builder.show();
                if (getActivity() != null) {
                    ((GlobalVars) getActivity().getApplication()).getAnalyticsLogger().logEvent("NoMoreAssociated");
                }
            }

            @Override
            public void onError(String message) {
                // A failed check keeps the stored pass and the details drawn in onCreateView; only
                // the red code marks the failure.
                progressBar.setVisibility(View.GONE);
                verificationCodeView.setTextColor(Color.RED);
            }
        });
    }

    /**
     * Null or empty arguments leave the subscription type and validity text unchanged and hide the
     * expiry and renewal rows; a detached fragment does nothing.
     */
    protected void showCardDetails(String subscriptionType, String cardExpiry, String expiryDate, String nextCardRenewal) {
        if (getContext() == null) {
            return;
        }
        if (subscriptionType != null && !subscriptionType.isEmpty()) {
            subscriptionTypeView.setText(subscriptionType);
        }
        if (cardExpiry != null && !cardExpiry.isEmpty()) {
            cardExpiryView.setText(String.format(getString(R.string.carta_valida_fino_a), cardExpiry));
            cardExpiryView.setVisibility(View.VISIBLE);
        } else {
            cardExpiryView.setVisibility(View.GONE);
        }
        if (nextCardRenewal != null && !nextCardRenewal.isEmpty()) {
            nextRenewalView.setText(nextCardRenewal);
            nextRenewalView.setVisibility(View.VISIBLE);
        } else {
            nextRenewalView.setVisibility(View.GONE);
        }
        try {
            if (expiryDate != null && !expiryDate.isEmpty()) {
                // expiryDate must be dd-MM-yyyy. DateUtils.truncate cuts the current time to
                // midnight, so a pass expiring today is not before it and still shows as valid,
                // while one that expired yesterday gets the expired text in red.
                Date date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(expiryDate);
                if (date.before(DateUtils.truncate(new Date(), Calendar.DATE))) {
                    validityView.setText(String.format(getString(R.string.seldalix_scaduto), expiryDate));
                    validityView.setTextColor(Color.RED);
                } else {
                    validityView.setText(String.format(getString(R.string.scdenza_seldalix), expiryDate));
                    validityView.setTextColor(Color.parseColor("#00964D"));
                }
            }
        } catch (ParseException e) {
            // an unparsable date leaves the validity unchanged
        }
    }

    /**
     * Opens a non-cancelable warning and logs one error event per call; a single onCreateView can
     * call it up to four times when several stored fields are missing.
     */
    public void showVisualizationError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.attenzione));
        builder.setMessage(R.string.errore_visualizzazione_seldalix);
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dismissErrorDialog(dialog, which));
        builder.setCancelable(false);
        builder.show();
        if (getContext() != null) {
            new AnalyticsLogger(getContext()).logError("Seldalix visualization error");
        }
    }

    private static void dismissErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Deregisters the pass on the server. The local copy is cleared only on success or not-found.
     * On a network error, or when the answer comes after the fragment is detached, it is kept.
     */
    protected void removeSeldaLix() {
        // The answer can arrive after the fragment is detached, which is why the callbacks that
        // show dialogs check the context first.
        SeldaLixClient client = new SeldaLixClient(getContext());
        client.deregisterCard(seldaLix, new SeldaLixCallback() {
            @Override
            public void onCardReceived(CardData cardData) {
            }

            @Override
            public void onCardVerified(CardData cardData) {
            }

            private static void dismissDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            @Override
            public void onDeregistered() {
                // Skipped when detached, since the dialog and the preferences need a context.
                if (getContext() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.seldalix_rimosso));
                builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dismissDialog(dialog, which));
                builder.show();
                new AppPreferences(getContext()).clearSeldaLix();
                if (getActivity() != null) {
                    ((GlobalVars) getActivity().getApplication()).getAnalyticsLogger().logEvent("Removed");
                }
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onConflict() {
            }

            @Override
            public void onNotFound() {
                // A card the server no longer knows is treated as removed: same dialog, cleared
                // preferences, event logging and back navigation.
                onDeregistered();
            }

            private static void dismissErrorDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            @Override
            public void onError(String message) {
                // The local pass is kept and the user only sees a network error; without a context
                // nothing is shown.
                if (getContext() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.errore_rete_seldalix));
                builder.setTitle(getString(R.string.errore));
                builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dismissErrorDialog(dialog, which));
                builder.show();
            }
        });
    }

    private static void dismissNumberDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows the stored card number as text in a plain dialog with a single OK button.
     */
    private void showCardNumberDialog(View v) {
        new AlertDialog.Builder(getContext())
                .setMessage(String.format(getString(R.string.numero_tessera), seldaLix.cardNumber))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissNumberDialog(dialog, which))
                .show();
    }
}
