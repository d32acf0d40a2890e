/*
 * Sells one ticket type passed in the fragment arguments: a quantity picker keeps a running total,
 * and the user pays by card form, Google Pay or coupon. Each path ends in a confirmation dialog
 * and then a call on the purchase helper with the same per-view transaction reference. Card and
 * coupon results go to DefaultPurchaseCallback, while Google Pay uses its own inline callback. On
 * success the issued ticket is stored in the local database and a short success dialog is shown.
 * Closing that dialog clears the back stack down to its first entry and opens the purchased-ticket
 * screen, or defers this to onResume when the fragment manager refuses.
 */
package app.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Listener.DefaultValueChangedListener;
import com.travijuu.numberpicker.library.NumberPicker;

import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import app.amt.AnalyticsLogger;
import app.amt.TicketDatabase;
import it.genova.amt.app.helpers.AcquistoHelper;
import it.genova.amt.app.models.AvailableTicket;
import app.transit.IssuedTicket;
import it.genova.amt.app.vars.GlobalVars;
import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.nativeForm.CardFormViewMultiline;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseFragment extends Fragment {

    static {
        // The native library loads once, when the class initializes, so it is present before any
        // instance field initializer runs, including the alias and key reads below.
        System.loadLibrary("keys");
    }

    private CardFormViewMultiline cardForm;
    private AvailableTicket ticket;
    /**
     * The alias and key are read once per instance and passed unchanged to every card nonce
     * request made from this fragment.
     */
    private String alias = AcquistoHelper.getAlias();
    private String apiKey = AcquistoHelper.getKey();
    private AcquistoHelper purchaseHelper;
    /**
     * Set only by the success callbacks; openTicketFragment passes it on, and onResume uses it to
     * choose between opening the ticket and leaving the screen.
     */
    private IssuedTicket purchasedTicket;
    /**
     * The transaction code is built once in onCreateView and reused by all three payment paths, so
     * repeated attempts from the same view share it.
     */
    private String reference;
    private PaymentsClient paymentsClient;
    /**
     * The total is in currency units as a float; it starts at one ticket's cost, is recomputed on
     * every picker change and is converted to hundredths only for the card nonce.
     */
    private float totalAmount;
    /**
     * Set when navigating to the ticket screen threw; onResume retries the navigation once and
     * clears the flag.
     */
    private boolean resumePending = false;

    private TextView titleText, descriptionText;
    private ImageView ticketImage;
    private LinearLayout paymentChoiceLayout, creditCardLayout, progressLayout;
    private ConstraintLayout creditCardButton, googlePayButton, couponButton;
    private Button payButton;
    private NumberPicker ticketPicker;
    private TextView totalText, paxText;

    /**
     * Request code matched in onActivityResult to recognise the result of the Google Pay sheet.
     */
    private final int googlePayRequestCode = 111;

    /**
     * The application object doubles as the bitmap cache; it stays null when no activity was
     * attached at view creation, and then the image is always downloaded.
     */
    private GlobalVars appVars = null;

    // use card form view to create nonce and use default listener
    private void createNonceAndPurchase(int amount, String refCode, String email) {
        // Card-field and rooted-device problems are thrown synchronously by createNonce and become
        // error dialogs here, while network or gateway failures arrive later through onError.
        try {
            // Amount is in hundredths of the total, e.g. 3 tickets at 1.50 give 4.50, sent as 450.
            cardForm.createNonce(getContext(), alias, apiKey, amount, 978, refCode,
                    EnvironmentUtils.Environment.PROD, new ApiResponseCallback<ApiCreaNonceResponse>() {
                        @Override
                        public void onSuccess(ApiCreaNonceResponse response) {
                            // The nonce may arrive after the fragment is detached; it then returns
                            // without purchasing, so nothing is charged through the helper.
                            if (getActivity() == null) return;
                            ((MainActivity)getActivity()).setBackNavigationLocked(true);
                            // Back navigation is locked before submitting, and
                            // DefaultPurchaseCallback unlocks it on both outcomes; the picker is
                            // hidden while the card form shows, so its value still matches the
                            // amount.
                            purchaseHelper.purchaseWithCard(response.getNonce(), ticket.ticketType,
                                    ticketPicker.getValue(), refCode, email, new DefaultPurchaseCallback());
                        }

                        @Override
                        public void onError(ApiErrorResponse response) {
                            // The error dialog's OK button pops this fragment, so a failed nonce
                            // ends the purchase screen rather than returning to the card form.
                            showErrorDialog(response.getError().getMessage());
                            if (getContext() != null)
                                new AnalyticsLogger(getContext()).logPurchaseTicket(ticket.ticketType, ticketPicker.getValue(), AnalyticsLogger.PaymentMethod.creditCard, AnalyticsLogger.PurchaseStep.fail);
                        }
                    });
        } catch (DeviceRootedException deviceRootedException) {
            // Handle device rooted exception
            showErrorDialog(getString(R.string.pagamento_root));
        } catch (InvalidPanException | InvalidCvvException | InvalidExpiryDateException invalidCardException) {
            // handle exception and return error message
            showErrorDialog(getString(R.string.carta_credito_non_valida));
        }
    }

    /**
     * Null and empty input are rejected before matching, since the pattern alone would accept an
     * empty string; for example "AB12" passes and "AB-12" fails.
     */
    public static boolean isAlphanumeric(String str) {
        return str != null
                && !str.isEmpty()
                && str.matches("^[a-zA-Z0-9]*$");
    }

    /**
     * Called from the confirmation dialog after the payment sheet returned its data; the JSON from
     * the sheet is sent as received, together with the quantity, reference and email.
     */
    private void purchaseWithGooglePay(String paymentDataJson, String email, DialogInterface dialog, int which) {

        if (getActivity() == null) {return;}
        ((MainActivity)getActivity()).setBackNavigationLocked(true);
        purchaseHelper.purchaseWithGooglePay(paymentDataJson, ticket.ticketType,
                ticketPicker.getValue(), reference, email, new AcquistoHelper.PurchaseCallback() {
                    @Override
                    public void onPurchaseError(String errorString) {
                        showErrorDialog(errorString);
                        // Unlike the card and coupon paths, this error path pops the back stack
                        // right away, before the user dismisses the error dialog.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).setBackNavigationLocked(false);
                        }
                        if (getContext() != null)
                            new AnalyticsLogger(getContext()).logPurchaseTicket(ticket.ticketType, ticketPicker.getValue(), AnalyticsLogger.PaymentMethod.googlePay, AnalyticsLogger.PurchaseStep.fail);
                    }

                    @Override
                    public void onPurchaseSuccess(JSONObject signedAttributes) {
                        try {
                            // The server's ticket object sits under the "ticket" key and is
                            // combined with the offered ticket; it is stored before the success
                            // dialog, so it persists even if navigation fails later.
                            purchasedTicket = new IssuedTicket(signedAttributes.getJSONObject("ticket"), ticket);
                            new TicketDatabase(getContext()).insertTicket(purchasedTicket);
                            if (getContext() != null)
                                new AnalyticsLogger(getContext()).logPurchaseTicket(ticket.ticketType, ticketPicker.getValue(), AnalyticsLogger.PaymentMethod.googlePay, AnalyticsLogger.PurchaseStep.done);
                            showSuccessDialog();
                        } catch (JSONException e) {
                            // On malformed data no ticket is stored and the failure dialog is
                            // shown. The finally block still unlocks back navigation.
                            e.printStackTrace();
                            if (getContext() != null)
                                showErrorDialog(getString(R.string.impossibile_recuperare_info_acquisto));
                        } finally {
                            if (getActivity() != null) {
                                ((MainActivity)getActivity()).setBackNavigationLocked(false);
                            }
                        }
                    }
                });

    }

    /**
     * A toast appears only when the ticket defines a non-empty exceed message and the user chose
     * more than one.
     */
    private void showExceedMessage(int maxTickets, int userSelected) {
        if (ticket.exceedMessage != null && !ticket.exceedMessage.isEmpty() && userSelected > 1)
            Toast.makeText(getContext(), ticket.exceedMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * The Google Pay button becomes visible only when the readiness task reports true; a false
     * result or any exception leaves it as laid out.
     */
    private void onIsReadyToPay(Task<Boolean> task) {
        try {
            boolean result = task.getResult(ApiException.class);
            if (result) {
                googlePayButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The choice panel is swapped for the progress view before the request is built, and the
     * sheet's outcome comes back through onActivityResult under googlePayRequestCode.
     */
    private void onGooglePayClick(View v) {

        JSONObject paymentMethodTokenizationParameters;
        try {
            paymentChoiceLayout.setVisibility(View.GONE); // hide payment choice
            progressLayout.setVisibility(View.VISIBLE); // show progress
            paymentMethodTokenizationParameters = AcquistoHelper.buildTicketPaymentRequest(ticket, ticketPicker.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The request JSON carries the ticket and the chosen quantity; a null request means no
        // sheet is opened.
        final PaymentDataRequest request = PaymentDataRequest.fromJson(paymentMethodTokenizationParameters.toString());
        if (request != null) {
            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), getActivity(), googlePayRequestCode);
        }
    }

    /**
     * The quantity picker is hidden while card data is entered, which freezes the value used for
     * both the amount and the purchase call.
     */
    private void onCreditCardClick(View v) {
        paymentChoiceLayout.setVisibility(View.GONE);
        creditCardLayout.setVisibility(View.VISIBLE);
        ticketPicker.setVisibility(View.GONE);
    }

    /**
     * Rounding absorbs float error in the conversion to hundredths, for example 4.5f times 100
     * giving 449.99997 still sends 450; the card path sends no email.
     */
    private void onCreditCardConfirm(DialogInterface dialogInterface, int i) {
        // create nonce from card form and proceed with purchase;
        createNonceAndPurchase(Math.round(totalAmount * 100), reference, null);
        creditCardLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The ask step is logged before the confirmation dialog, so abandoned confirmations still
     * appear in analytics.
     */
    private void onPayClick(View v) {
        if (getContext() != null) {
            new AnalyticsLogger(getContext()).logPurchaseTicket(ticket.ticketType, ticketPicker.getValue(), AnalyticsLogger.PaymentMethod.creditCard, AnalyticsLogger.PurchaseStep.ask);
            confirmPurchase(ticketPicker.getValue(), ticket.ticketTitle, totalAmount, (dialog, which) -> onCreditCardConfirm(dialog, which));
        }
    }

    /**
     * Cancelling a confirmation leaves the purchase screen entirely instead of returning to the
     * payment choice.
     */
    private void onPurchaseCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Popping happens before the dialog closes; the dialog is non-cancelable, so this is the only
     * way out of an error.
     */
    private void onErrorDismiss(DialogInterface dialog, int which) {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
        dialog.dismiss();
    }

    /**
     * The auto-dismiss runnable can fire after the dialog is already gone, and the check keeps it
     * from dismissing again.
     */
    private static void dismissIfShowing(Dialog d) {
        if (d.isShowing()) {
            d.dismiss();
        }
    }

    /**
     * The pending runnable is removed first, so a manual dismissal cannot be followed by a second
     * timed one; then the ticket screen opens.
     */
    private void onSuccessDismiss(Handler handler, Runnable r, DialogInterface d) {
        handler.removeCallbacks(r);
        openTicketFragment();
    }

    /**
     * The issued ticket travels to the next screen as a serializable argument under the "ticket"
     * key.
     */
    private void openTicketFragment() {
        // passa i dati al ticketPurchasedFragment
        Bundle args = new Bundle();
        args.putSerializable("ticket", purchasedTicket);
        Fragment ticketPurchasedFragment = new TicketPurchasedFragment();
        ticketPurchasedFragment.setArguments(args);
        // Switch to success fragment
        if (getActivity() != null) {
            // Pops are queued rather than run at once, so the count stays fixed during the loop:
            // with three entries it queues two pops and leaves the first.
            FragmentManager fragmentManager = getFragmentManager();
            try {
                if (fragmentManager != null) {
                    // Pop back to the first back stack entry
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount() - 1; i++)
                        fragmentManager.popBackStack();
                }
            } catch (Exception ignored) {
                // If popping throws, the fragment manager cannot act now; the flag makes onResume
                // repeat this whole method instead of committing the replacement.
                resumePending = true;
                return;
            }
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, ticketPurchasedFragment);
            fragmentTransaction.addToBackStack(null);
            // Committing while allowing state loss keeps the transaction from throwing when the
            // activity state has already been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Used by every payment path: the positive button runs the caller's action, while cancel pops
     * the screen; nothing is shown when the fragment is detached.
     */
    private void confirmPurchase(int quantity, String ticketTitle, float totalAmount, DialogInterface.OnClickListener onClickListener) {
        if (getContext() != null)
            new AlertDialog.Builder(getContext())
                    .setMessage(String.format(getString(R.string.conferma_acquisto), quantity, ticketTitle, totalAmount))
                    .setPositiveButton(getString(R.string.conferma), onClickListener)
                    .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> onPurchaseCancel(dialog, which))
                    .show();
    }

    /**
     * The message is the generic failure text followed by a space and the given error, and the
     * dialog is shown only while attached.
     */
    private void showErrorDialog(String error) {
        if (getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.acquisto_non_riuscito))
                    .setCancelable(false)
                    .setMessage(getString(R.string.acquisto_non_riuscito_testo) +  " " + error)
                    .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onErrorDismiss(dialog, which))
                    .show();
        }
    }

    /**
     * The dialog closes itself after 1000 ms or on a key press, since outside taps are ignored;
     * every dismissal leads to onSuccessDismiss and then the ticket screen.
     */
    private void showSuccessDialog() {

        if (getContext() != null) {

            Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.layout_ticket_success);
            dialog.setCanceledOnTouchOutside(false);

            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }

            dialog.show();

            // The handler binds to the calling thread's looper, where the timed dismissal later
            // runs.
            Handler handler = new Handler();
            Runnable r = () -> dismissIfShowing(dialog);
            // The dismiss listener is set before the runnable is posted, so even the timed
            // dismissal reaches the navigation.
            dialog.setOnDismissListener(d -> onSuccessDismiss(handler, r, d));
            handler.postDelayed(r, 1000);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if the response is for the GooglePay activity we opened
        switch (requestCode) {
            case (googlePayRequestCode) : {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A null result shows a toast and stops here without a confirmation
                        // dialog.
                        final PaymentData paymentData = PaymentData.getFromIntent(data);
                        if (paymentData == null) {
                            Toast.makeText(getContext(), R.string.google_pay_error, Toast.LENGTH_LONG).show();
                            break;
                        }
                        final String paymentDataJson = paymentData.toJson();

                        // The email is read from the top-level "email" key of the payment data;
                        // when it is absent the purchase goes on with a null email.
                        String email = null;
                        try {
                            JSONObject paymentIntent = new JSONObject(paymentDataJson);
                            email = paymentIntent.getString("email");
                        } catch (JSONException ignored) {}
                        final String customerEmail = email;

                        // payment data received
                        if (getContext() != null)
                            new AnalyticsLogger(getContext()).logPurchaseTicket(ticket.ticketType, ticketPicker.getValue(), AnalyticsLogger.PaymentMethod.googlePay, AnalyticsLogger.PurchaseStep.ask);
                        // Payment is submitted only after the user confirms; the sheet's data is
                        // captured in the lambda until then.
                        confirmPurchase(ticketPicker.getValue(), ticket.ticketTitle, totalAmount, (dialog, which) -> purchaseWithGooglePay(paymentDataJson, customerEmail, dialog, which));
                        break;
                    // A sheet error leaves the purchase screen by popping the back stack.
                    case AutoResolveHelper.RESULT_ERROR:
                        AutoResolveHelper.getStatusFromIntent(data);
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                        break;
                    // A cancelled sheet restores the payment choice and hides progress, so another
                    // method can be picked.
                    case Activity.RESULT_CANCELED:
                        paymentChoiceLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the choice panel starts visible; the card form stays hidden until the card button
        // is pressed.
        View view = inflater.inflate(R.layout.fragment_acquisto, container, false);
        cardForm = view.findViewById(R.id.cardFormMultiline);

        titleText = view.findViewById(R.id.txtTicketTitle);
        descriptionText = view.findViewById(R.id.txtTicketDescription);
        ticketImage = view.findViewById(R.id.imageViewTicket);
        paymentChoiceLayout = view.findViewById(R.id.layoutSceltaPagamento);
        creditCardLayout = view.findViewById(R.id.layoutCreditCard);
        couponButton = view.findViewById(R.id.btnCoupon);
        creditCardButton = view.findViewById(R.id.btnCreditCard);
        googlePayButton = view.findViewById(R.id.btnGooglePay);
        payButton = view.findViewById(R.id.btnPay);
        ticketPicker = view.findViewById(R.id.number_picker);
        totalText = view.findViewById(R.id.txtTotale);
        paxText = view.findViewById(R.id.txtPax);
        progressLayout = view.findViewById(R.id.progressAcquisto);
        creditCardLayout.setVisibility(View.GONE);
        paymentChoiceLayout.setVisibility(View.VISIBLE);

        // The ticket comes from the arguments under "ticket"; without it no listeners are attached
        // and only a toast is shown.
        Bundle args = getArguments();
        ticket = null;
        if (args != null)
            ticket = (AvailableTicket) args.getSerializable("ticket");
        if (ticket != null) {

            if (getActivity() != null)
                appVars = (GlobalVars)getActivity().getApplicationContext();

            titleText.setText(ticket.ticketTitle);
            descriptionText.setText(ticket.ticketDescription);
            // The picker's upper limit comes from the ticket, and going past it triggers the limit
            // listener below.
            ticketPicker.setMax(ticket.maxTickets);
            // The singular label is used for exactly one passenger; otherwise the count is
            // formatted into the plural text.
            if (ticket.paxPerTicket == 1)
                paxText.setText(R.string.passeggero);
            else
                paxText.setText(String.format(getString(R.string.passeggeri), ticket.paxPerTicket));
            // The total begins at one ticket's cost until the picker reports a different value.
            totalAmount = ticket.ticketCost;
            totalText.setText(String.format(getString(R.string.totale_biglietto), totalAmount));

            //se l'immagine è in cache, caricala, altrimenti scaricala
            Bitmap cachedImage = null;
            // A cached bitmap is used directly; otherwise a background task loads the image from
            // its URL into the view, with the cache object passed along.
            if (appVars != null)
                cachedImage = appVars.getCachedBitmap(ticket.ticketType);
            if (cachedImage == null) {
                new AcquistoHelper.ImageLoadTask(appVars, ticket.ticketType, ticketImage).execute(ticket.imageUrl);
            } else {
                ticketImage.setImageBitmap(cachedImage);
            }

            // listener che aggiorna il totale
            ticketPicker.setValueChangedListener(new DefaultValueChangedListener() {
                @Override
                public void valueChanged(int value, ActionEnum actionEnum) {
                    // For a 1.50 ticket with 2 passengers each, choosing 3 gives a total of 4.50
                    // and 6 passengers, so the plural label is shown.
                    totalAmount = ticket.ticketCost * value;
                    int paxAmount = value * ticket.paxPerTicket;
                    totalText.setText(String.format(getString(R.string.totale_biglietto), totalAmount));
                    if (paxAmount == 1)
                        paxText.setText(R.string.passeggero);
                    else
                        paxText.setText(String.format(getString(R.string.passeggeri), paxAmount));
                }
            });

            // mostra messaggio di acquisto per intero se impostato
            ticketPicker.setLimitExceededListener((maxTickets, userSelected) -> showExceedMessage(maxTickets, userSelected));

            // inizia il processo di acquisto
            purchaseHelper = new AcquistoHelper(getActivity());
            // Built once here, so every payment path in this view uses the same transaction code.
            reference = AcquistoHelper.buildTransactionCode();

            // prepare Google Pay
            if (getActivity() != null)
                paymentsClient = Wallet.getPaymentsClient(getActivity(), new Wallet.WalletOptions.Builder().setEnvironment(com.google.android.gms.wallet.WalletConstants.ENVIRONMENT_PRODUCTION).build());
            // A JSON build failure leaves the request null, and the readiness check is then
            // skipped, keeping the button in its layout state.
            IsReadyToPayRequest isReadyToPayRequest = null;
            try {
                isReadyToPayRequest = IsReadyToPayRequest.fromJson(AcquistoHelper.buildPaymentsRequest().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isReadyToPayRequest != null) {
                Task<Boolean> readyToPayTask = paymentsClient.isReadyToPay(isReadyToPayRequest);
                readyToPayTask.addOnCompleteListener(task -> onIsReadyToPay(task));
            }

            // Pay button listener
            view.findViewById(R.id.btnGooglePay).setOnClickListener(v -> onGooglePayClick(v));
            creditCardButton.setOnClickListener(v -> onCreditCardClick(v));
            payButton.setOnClickListener(v -> onPayClick(v));
            couponButton.setOnClickListener(new View.OnClickListener() {

                // Only the first item of the primary clip is pasted; with no clip, a different
                // toast reports that nothing was copied.
                private void pasteFromClipboard(EditText couponEdit, View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && (clipboard.getPrimaryClip() != null)) {
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                        couponEdit.setText(item.getText());
                        Toast.makeText(getContext(), R.string.testo_incollato_da_appunti, Toast.LENGTH_LONG).show();

                    }
                    else {
                        Toast.makeText(getContext(), R.string.niente_appunti, Toast.LENGTH_LONG).show();
                    }
                }

                // The coupon path passes an empty email, unlike the null of the card path, and
                // shares DefaultPurchaseCallback with it.
                private void applyCoupon(EditText couponEdit, DialogInterface dialog, int which) {
                    String couponCode = couponEdit.getText().toString();
                    purchaseHelper.purchaseWithCoupon(couponCode, ticket.ticketType,
                            ticketPicker.getValue(), reference, "", new DefaultPurchaseCallback());
                    paymentChoiceLayout.setVisibility(View.GONE); // hide payment choice
                    progressLayout.setVisibility(View.VISIBLE); // show progress
                }

                private void onCouponEntered(EditText couponEdit, DialogInterface dialog, int which) {
                    if (getContext() != null) {
                        // A code that is empty or not alphanumeric shows the error dialog, whose
                        // OK pops the screen, instead of the confirmation.
                        if (!isAlphanumeric(couponEdit.getText().toString())) {
                            showErrorDialog(getString(R.string.coupon_non_valido));
                            dialog.dismiss();
                        } else {
                            new AnalyticsLogger(getContext()).logPurchaseTicket(ticket.ticketType, ticketPicker.getValue(), AnalyticsLogger.PaymentMethod.coupon, AnalyticsLogger.PurchaseStep.ask);
                            confirmPurchase(ticketPicker.getValue(), ticket.ticketTitle, totalAmount, (dialog2, which2) -> applyCoupon(couponEdit, dialog2, which2));
                        }
                    }

                }

                private void dismissCouponDialog(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

                @Override
                public void onClick(View v) {

                    if (getActivity() == null) {return;}

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Inflating with no parent is fine because the dialog supplies the container
                    // for the view.
                    View viewInflated = requireActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_layout, null);
                    final EditText couponEdit = viewInflated.findViewById(R.id.inputCoupon);
                    LinearLayout buttonPaste = viewInflated.findViewById(R.id.btnIncolla);
                    buttonPaste.setOnClickListener(v0 -> pasteFromClipboard(couponEdit, v0));
                    builder.setView(viewInflated).setPositiveButton(android.R.string.ok, (dialog, which) -> onCouponEntered(couponEdit, dialog, which))
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissCouponDialog(dialog, which));
                    builder.setTitle(R.string.inserisci_coupon);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } else {
            // Without ticket data, the view is still returned, with no listeners.
            Toast.makeText(getContext(), R.string.impossibile_recuperare_info_acquisto, Toast.LENGTH_LONG).show();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the ticket could not be done earlier
        if (resumePending) {
            // A stored ticket means the purchase succeeded before navigation failed, so it is
            // opened now; otherwise the screen is left.
            if (purchasedTicket != null) {
                // A ticket has been obtained. Open the ticket.
                openTicketFragment();
            } else {
                // Ticket information not available
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
            resumePending = false;
        }
    }

    /**
     * Shared by the card and coupon paths: errors show a dialog and unlock back navigation, and
     * success stores the ticket and shows the success dialog.
     */
    private class DefaultPurchaseCallback extends AcquistoHelper.PurchaseCallback {

        @Override
        public void onPurchaseError(String errorString) {
            showErrorDialog(errorString);
            if (getActivity() != null) {
                ((MainActivity)getActivity()).setBackNavigationLocked(false);
            }
        }

        @Override
        public void onPurchaseSuccess(JSONObject signedAttributes) {
            try {
                purchasedTicket = new IssuedTicket(signedAttributes.getJSONObject("ticket"), ticket);
                new TicketDatabase(getContext()).insertTicket(purchasedTicket);
                showSuccessDialog();
            } catch (JSONException e) {
                e.printStackTrace();
                if (getContext() != null)
                    showErrorDialog(getString(R.string.impossibile_recuperare_info_acquisto));
            } finally {
                // The finally block unlocks back navigation whether or not the ticket JSON parsed.
                if (getActivity() != null)
                    ((MainActivity)getActivity()).setBackNavigationLocked(false);
            }
        }
    }

}
