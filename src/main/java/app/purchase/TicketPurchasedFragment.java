/*
 * Shows one purchased ticket passed in the fragment arguments under "ticket": its title, passenger
 * count, validation and expiry times, description, image, a CODE_128 barcode of the ticket code
 * and a remaining-time bar. onCreateView fills the views once and starts the transport icon
 * animation. onResume sets full brightness, restarts the animation and starts a Timer that
 * refreshes the time info every minute on the main thread, and onPause undoes both. Tapping the
 * barcode shows the code in a dialog, and the remove row deletes the ticket from TicketDatabase
 * after confirmation, then pops the back stack. Without arguments or a ticket the layout is
 * returned unfilled and the lifecycle methods skip the ticket work.
 */
package app.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import it.genova.amt.app.R;
import it.genova.amt.app.SplashActivity;
import app.amt.AppUtils;
import app.amt.TicketDatabase;
import it.genova.amt.app.helpers.AcquistoHelper;
import app.transit.IssuedTicket;
import it.genova.amt.app.vars.GlobalVars;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TicketPurchasedFragment extends Fragment {

    /**
     * Defaults used only when no activity is attached in onCreateView; otherwise both are replaced
     * by sizes derived from the screen.
     */
    private int barcodeWidth = 1500;
    private int barcodeHeight = 480;

    /**
     * Stays null when the arguments or their "ticket" entry are missing; onPause and onResume test
     * it first, because the timer and the icon animator are only created once it is set.
     */
    private IssuedTicket ticket;

    private TextView ticketTypeView;
    private TextView verificationCodeView;
    private TextView validationView;
    private TextView validityView;
    private TextView timeView;
    private TextView descriptionView;
    private TextView passengersView;

    private RoundCornerProgressBar timeProgress;
    private ImageView barcodeView;
    private ImageView ticketImage;
    private LinearLayout removeLayout;

    /**
     * A fresh Timer is created on every onResume and cancelled in onPause, since a cancelled
     * java.util.Timer cannot be scheduled again.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;

    private SplashActivity.IconSequenceTimer iconAnimator;
    private LinkedList<ImageView> transportIcons;


    /**
     * Application object, read only when an activity is attached; used for the bitmap cache and
     * handed to the image loader, possibly as null.
     */
    private GlobalVars app = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_biglietto_acquistato, container, false);
        ticketTypeView = layout.findViewById(R.id.txtTipoBiglietto);
        validationView = layout.findViewById(R.id.txtConvalida);
        validityView = layout.findViewById(R.id.txtValidita);
        timeView = layout.findViewById(R.id.txtTempo);
        barcodeView = layout.findViewById(R.id.imgBarcodeTicket);
        verificationCodeView = layout.findViewById(R.id.txtVerificationCode);
        ticketImage = layout.findViewById(R.id.imgBiglietto);
        descriptionView = layout.findViewById(R.id.txtDescrizione);
        timeProgress = layout.findViewById(R.id.progressTempoRestante);
        passengersView = layout.findViewById(R.id.txtPax);
        removeLayout = layout.findViewById(R.id.layoutRimuoviBiglietto);

        Bundle args = getArguments();
        if (args == null) {
            return layout;
        }
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            barcodeWidth = size.x;
            // The barcode spans the full screen width and a sixth of its height:
            // width*(y/(width*6)) reduces to y/6, so a 1080x2340 screen gives 1080x390.
            double screenRatio = size.y / (barcodeWidth * 6.0);
            barcodeHeight = (int) (barcodeWidth * screenRatio);
            app = (GlobalVars) getActivity().getApplication();
        }

        ticket = (IssuedTicket) args.getSerializable("ticket");
        if (ticket == null) return layout;
        ticketTypeView.setText(ticket.getTicket().ticketTitle);

        // Issue and expiry are epoch seconds, multiplied by 1000L to milliseconds and always shown
        // in Rome time, whatever the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALY);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        // Counts above one use the format string filled with the count; one or fewer use the
        // singular text.
        if (ticket.getPax() > 1)
            passengersView.setText(String.format(getString(R.string.passeggeri), ticket.getPax()));
        else passengersView.setText(getString(R.string.passeggero));
        validationView.setText(String.format(getString(R.string.convalida), sdf.format(new Date(ticket.getIssuedAt() * 1000L))));
        validityView.setText(String.format(getString(R.string.valido_fino_a), sdf.format(new Date(ticket.getValidUntil() * 1000L))));
        // Fills the remaining time once here; after that onResume and the timer keep it current.
        updateTimeInfo();
        descriptionView.setText(ticket.getTicket().ticketDescription);
        Bitmap bmp = null;
        // The cache is keyed by ticket type; on a miss the image is loaded asynchronously from the
        // ticket's imageUrl into ticketImage.
        if (app != null) {
            bmp = app.getCachedBitmap(ticket.getTicket().ticketType);
        }
        if (bmp == null)
            new AcquistoHelper.ImageLoadTask(app, ticket.getTicket().ticketType, ticketImage).execute(ticket.getTicket().imageUrl);
        else ticketImage.setImageBitmap(bmp);


        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // ZXing scales the CODE_128 bars to the requested size, and the matrix is then copied
            // pixel by pixel: set bits become black, others 0, which in ARGB_8888 is fully
            // transparent, so the layout background shows through.
            BitMatrix bitMatrix = multiFormatWriter.encode(ticket.getTicketCode(), BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight);
            Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
            for (int barcodeActualWidth = 0; barcodeActualWidth < barcodeWidth; barcodeActualWidth++) {
                for (int barcodeActualHeight = 0; barcodeActualHeight < barcodeHeight; barcodeActualHeight++)
                    bitmap.setPixel(barcodeActualWidth, barcodeActualHeight, bitMatrix.get(barcodeActualWidth, barcodeActualHeight) ? Color.BLACK : 0);
            }
            barcodeView.setImageBitmap(bitmap);
            barcodeView.setOnClickListener(this::showCodeDialog);
        } catch (WriterException e) {
            // If encoding fails the image stays empty and no click listener is set, so the code
            // dialog cannot be opened.
            e.printStackTrace();
        }
        //Initialize icons
        transportIcons = new LinkedList<>();
        transportIcons.add(layout.findViewById(R.id.imgBus));
        transportIcons.add(layout.findViewById(R.id.imgMetro));
        transportIcons.add(layout.findViewById(R.id.imgFunicolare));
        transportIcons.add(layout.findViewById(R.id.imgAscensore));
        transportIcons.add(layout.findViewById(R.id.imgNave));
        transportIcons.add(layout.findViewById(R.id.imgTreno));
        // The six icons are handed in this order to the animator class shared with the splash
        // screen.
        iconAnimator = new SplashActivity.IconSequenceTimer(transportIcons);
        iconAnimator.start();
        removeLayout.setOnClickListener(this::confirmRemove);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands screen brightness back to the user's system setting, which onResume overrode.
        if (getActivity() != null) {
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getActivity().getWindow().setAttributes(layoutParams);
        }
        // Without a ticket onCreateView started neither the icons nor the timer.
        if (ticket == null) return;
        iconAnimator.cancel();
        refreshTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full brightness only while this fragment is in the foreground; onPause undoes it.
        if (getActivity() != null) {
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }
        if (ticket == null) return;
        iconAnimator.start();
        // Refreshed at once so the screen is current right after a pause, before the timer's first
        // run.
        updateTimeInfo();
        // Created on the main thread in onResume, so runnables posted from the Timer's own thread
        // run updateTimeInfo where the views may be touched.
        final Handler handler = new Handler();
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            private void updateTime() {
                // Any exception from one refresh is swallowed on the main thread, so a single
                // failed update does not crash the app.
                try {
                    updateTimeInfo();
                } catch (Exception e) {
                    // ignore...
                }
            }

            @Override
            public void run() {
                handler.post(() -> updateTime());
            }
        };
        // Runs immediately and then every 60 000 ms, so the minute count follows the clock while
        // the fragment is visible.
        refreshTimer.schedule(refreshTask, 0, 60000);

    }

    private void confirmRemove(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.attenzione));
        builder.setMessage(getString(R.string.cancella_biglietto));
        builder.setPositiveButton(getString(R.string.rimuovi), (dialog, which) -> removeTicket(dialog, which));
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> cancelDialog(dialog, which));
        builder.show();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Deletes by ticket code and pops back to the previous screen; without a context nothing is
     * deleted, but the dialog is dismissed either way.
     */
    private void removeTicket(DialogInterface dialog, int which) {
        if (getContext() != null) {
            TicketDatabase dbHelper = new TicketDatabase(getContext());
            dbHelper.deleteTicket(ticket.getTicketCode());
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
        dialog.dismiss();
    }

    private void showCodeDialog(View v) {
        if (getContext() == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(String.format(getString(R.string.codice_biglietto), ticket.getTicketCode()))
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> dismissDialog(dialog1, which))
                .show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called from onCreateView, onResume and every timer tick; it needs ticket to be set.
     */
    private void updateTimeInfo() {
        Calendar cal = Calendar.getInstance();
        // Verification code: day of year, day of week and week of year
        verificationCodeView.setText(String.format(Locale.ITALY, "%03d %d %d", cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK) - 1, cal.get(Calendar.WEEK_OF_YEAR)));
        // Seconds left: validUntil is in seconds and the clock in milliseconds, so both are
        // brought to milliseconds, subtracted and divided by 1000.
        float timeLeft = (ticket.getValidUntil() * 1000L - cal.getTimeInMillis()) / 1000f;
        // Rounded up, so any partial minute counts as a full one: 90 s left gives ceil(1.5) = 2
        // minutes.
        int minutesRemaining = (int) Math.ceil(timeLeft / 60f);
        // Percentage of the full duration: 2 minutes of a 75-minute ticket gives 2/75*100 ≈ 2.67;
        // expired tickets give a negative value, clamped to 0 on the next line.
        float timeRemaining = (float) minutesRemaining / ticket.getTicket().ticketDurationMinutes * 100f;
        if (timeRemaining < 0f) timeRemaining = 0f;
        // Compared in whole seconds, so an expiry second equal to the current one already counts
        // as invalid; a detached fragment also takes the invalid branch, because the valid text
        // needs getString.
        if (ticket.getValidUntil() > cal.getTimeInMillis() / 1000 && getContext() != null) {
            timeView.setText(String.format(getString(R.string.tempo_residuo), AppUtils.formatDuration(minutesRemaining, getContext())));
            timeView.setTextColor(Color.parseColor("#00964D"));
        } else {
            timeView.setText(R.string.biglietto_non_valido);
            timeView.setTextColor(Color.RED);
        }
        timeProgress.setProgress(timeRemaining);


    }
}
