/*
 * Pays for one renewal chosen on the previous screen, either by card or by Google Pay.
 * onCreateView reads the TicketProduct from the arguments and the stored card data from
 * preferences, fills the summary, builds one order reference and asks Google Pay whether its
 * button can be shown. The card path runs from the pay button through an email check and a confirm
 * dialog to createNonceAndPay and then renewWithCard. The Google Pay path runs from startGooglePay
 * through the payment sheet and onActivityResult to a confirm dialog and then completeRenewal.
 * Both paths lock back navigation on MainActivity while the purchase runs, unlock it in either
 * callback, and end in a dialog whose OK pops this screen.
 */
package seldalix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.helpers.AcquistoHelper;
import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.nativeForm.CardFormViewMultiline;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.amt.AnalyticsLogger;
import app.amt.AppPreferences;
import app.transit.CardData;
import app.transit.TicketProduct;

public class RenewalPaymentFragment extends Fragment {

    /**
     * Built once in onCreateView from the card data and passed to both purchase paths.
     */
    private String orderRef;
    private CardFormViewMultiline cardForm ;
    private TicketProduct renewal;
    /**
     * Float price used only for the total label; the card charge uses getPriceCents instead.
     */
    private float totalAmount;
    private PaymentsClient paymentsClient;
    private LinearLayout paymentChoiceLayout;
    private LinearLayout creditCardLayout;
    private ConstraintLayout creditCardButton;
    private ConstraintLayout googlePayButton;
    private TextView totalText;
    private Button payButton;
    private TextView holderNameText;
    private TextView cardNumberText;
    private TextView descriptionText;
    /**
     * Bounds of the date picker: the renewal's current validUntil and thirty days after it.
     */
    Calendar startCalendar,endCalendar;
    private LinearLayout progressLayout;
    private EditText emailEdit;
    private CheckBox saveEmailCheck;
    private TextView validityText;
    private ImageView photoImage;
    private LinearLayout calendarLayout;
    /**
     * Last accepted address, from the text field via readEmail or from the Google Pay data; once
     * set, later invalid input does not clear it.
     */
    private String email;
    private AcquistoHelper purchaseHelper;
    /**
     * Loaded from AppPreferences; its cardNumber is sent with both purchase requests.
     */
    private CardData cardData;

    /**
     * Runs once when the class is initialized, which happens before any instance field initializer
     * such as the alias and key below.
     */
    static
    {
        System.loadLibrary("keys");
    }

    /**
     * Read once for each instance and passed to createNonce together with key.
     */
    private  String alias = AcquistoHelper.getAlias();
    private  String key = AcquistoHelper.getKey();

    /**
     * Marks the Google Pay result that onActivityResult matches.
     */
    private  final int googlePayRequestCode = 111;


    /**
     * email starts as null, which readEmail and onActivityResult read as no address yet.
     */
    public RenewalPaymentFragment()
    {
        this.email = null;
    }

    /**
     * The card form turns the entered card into a nonce for the amount in cents; 978 and orderRef
     * go with it unchanged. Only once the nonce arrives is back navigation locked and
     * renewWithCard called. The card-validation and rooted-device exceptions are thrown by
     * createNonce itself, before any request, and each is shown as an error dialog.
     */
    private void createNonceAndPay(final int totalInCents, final String orderRef, final String mail)
    {

        try {

            cardForm.createNonce(getContext(),
                    this.alias,
                    this.key,
                    totalInCents,
                    978,
                    orderRef,
                    EnvironmentUtils.Environment.PROD, new ApiResponseCallback<ApiCreaNonceResponse>() {
                        @Override
                        public void onSuccess(ApiCreaNonceResponse apiCreaNonceResponse) {

                            // When the fragment has been detached, the nonce is dropped and no
                            // purchase starts; returning here also keeps the MainActivity cast
                            // from running on null.
                            if(getActivity() == null)
                            {
                                return;
                            }

                            ((MainActivity)getActivity()).setBackNavigationLocked(true); //lock back navigation

                            purchaseHelper.renewWithCard(cardData.cardNumber, apiCreaNonceResponse.getNonce(), renewal, orderRef, mail, new AcquistoHelper.PurchaseCallback() {
                                @Override
                                public void onPurchaseError(String errorMessage) {
                                    showErrorDialog(errorMessage);

                                    if(getActivity() != null) {
                                        ((MainActivity) getActivity()).setBackNavigationLocked(false); //unlock back navigation
                                    }
                                }

                                @Override
                                public void onPurchaseSuccess(JSONObject jsonResponse) {
                                    showSuccessDialog();

                                    if(getActivity() != null) {
                                        ((MainActivity) getActivity()).setBackNavigationLocked(false); //unlock back navigation
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(ApiErrorResponse apiErrorResponse) {
                            // A nonce failure never locked back navigation, so there is nothing to
                            // unlock here.
                            showErrorDialog(apiErrorResponse.getError().getMessage());
                        }
                    }


            );
        } catch (DeviceRootedException e) {
            showErrorDialog(getString(R.string.pagamento_root));
        } catch (InvalidPanException | InvalidCvvException | InvalidExpiryDateException e) {
            showErrorDialog(getString(R.string.carta_credito_non_valida));
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return target != null && !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * paymentData is the JSON text of the Google Pay result; the renewal, orderRef and card number
     * come from the fields set up in onCreateView.
     */
    private void completeRenewal(String paymentData, String mail, DialogInterface dialog, int which)
    {
        if(getActivity() == null)
        {
            return;
        }

        ((MainActivity)getActivity()).setBackNavigationLocked(true); //lock back navigation

        purchaseHelper.renewWithGooglePay(this.cardData.cardNumber, paymentData, this.renewal, this.orderRef, mail, new AcquistoHelper.PurchaseCallback() {
            @Override
            public void onPurchaseError(String errorMessage) {
                showErrorDialog(errorMessage);
                // On failure the error dialog is shown and this screen is popped from the back
                // stack straight away.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }

                if(getActivity() != null) {
                    ((MainActivity) getActivity()).setBackNavigationLocked(false); //unlock back navigation
                }
            }

            @Override
            public void onPurchaseSuccess(JSONObject jsonResponse) {
                showSuccessDialog();

                if(getActivity() != null) {
                    ((MainActivity) getActivity()).setBackNavigationLocked(false); //unlock back navigation
                }
            }
        });
    }

    /**
     * The one-slot array lets the listener lambda store a value the confirm button can read later.
     * CalendarView months are zero-based, as Calendar.set expects, and the time of day stays as it
     * was when getInstance ran.
     */
    private static void setCalendarDate(Calendar[] calendar, CalendarView view, int year, int month, int dayOfMonth)
    {
        calendar[0] = Calendar.getInstance();
        calendar[0].set(year, month, dayOfMonth);
    }

    /**
     * calendar[0] stays null until a day is tapped, so confirming without tapping keeps the
     * current validity.
     */
    private void onDateConfirmed(Calendar[] calendar, DialogInterface dialog, int which)
    {
        if(calendar[0] != null)
        {
            renewal.setValidUntil(calendar[0].getTime());
            updateValidityText();
        }
    }
    
    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Clicks are ignored when the fragment is detached; with no accepted address an error dialog
     * is shown and nothing is charged.
     */
    private void onPayClicked(View v)
    {
        if(getContext() == null)
        {
            return;
        }

        if(readEmail() == null )
        {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.mail_non_valida)
                    .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dismissDialog(dialog, which)).show();
            return;
        }

        // Payment starts only from the confirm dialog's positive button.
        this.showConfirmDialog(renewal, (dialog, which) -> onCardPaymentConfirmed(dialog, which));
    }

    /**
     * Unchecking clears the saved address at once; checking saves nothing until readEmail next
     * accepts an address.
     */
    private void onSaveEmailChanged(CompoundButton v, boolean checked)
    {
        if(!checked)
        {
            AppPreferences appPreferences = new AppPreferences(getContext());
            appPreferences.clearUserMail();
        }
    }

    /**
     * Offers days from the current validUntil up to thirty days after it; the chosen day replaces
     * validUntil only when Yes is pressed.
     */
    private void showCalendarPicker(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        View dialogView = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.layout_calendario, null);
        CalendarView datePicker = dialogView.findViewById(R.id.calendarID);
        final Calendar calendar[] = new Calendar[1];
        datePicker.setMinDate(this.startCalendar.getTimeInMillis());
        datePicker.setMaxDate(this.endCalendar.getTimeInMillis());
        datePicker.setOnDateChangeListener((view, year, month, dayOfMonth) ->
        {
            setCalendarDate(calendar, view, year, month, dayOfMonth);
        });
        dialogBuilder.setView(dialogView)
                .setPositiveButton(getString(android.R.string.yes), (dialog, which)-> onDateConfirmed(calendar, dialog, which))
                .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> doNothing(dialog, which))
                .show();

    }

    /**
     * getResult(ApiException.class) rethrows that exception, and requireNonNull turns a null
     * result into an exception; both end in the catch. The button is only ever made visible here,
     * never hidden.
     */
    private void onReadyToPay(Task<Boolean> task)
    {
        try {
            boolean result = Objects.requireNonNull(task.getResult(ApiException.class));
            if (result) {
                googlePayButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // readiness unknown: the Google Pay button stays as it is
        }
    }

    /**
     * Going on without a typed address means the address must come from the Google Pay data in
     * onActivityResult.
     */
    private void onGooglePayConfirmed(DialogInterface dialog, int which)
    {
        startGooglePay();
        dialog.dismiss();
    }
    private static void dismissAndIgnore(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }


    /**
     * With an accepted address Google Pay starts at once; otherwise the user is asked whether to
     * go on without one.
     */
    private void onGooglePayClicked(View v)
    {
        if(readEmail() != null)
        {
            startGooglePay();
        }
        else
         if(getContext() != null) {
             new AlertDialog.Builder(getContext())
                    .setMessage(R.string.nessuna_mail_gpay)
                    .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onGooglePayConfirmed(dialog, which) )
                    .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissAndIgnore(dialog,which))
                    .show();
        }
    }

    /**
     * Shows the card form in place of the payment choices; paying from it goes through
     * onPayClicked.
     */
    private void onCreditCardClicked(View v)
    {
        paymentChoiceLayout.setVisibility(View.GONE);
        creditCardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The nonce call returns before the payment ends, so the form is swapped for the progress view
     * while the callbacks run.
     */
    private void onCardPaymentConfirmed(DialogInterface dialog, int which)
    {
        createNonceAndPay(renewal.getPriceCents(), orderRef, this.email);
        creditCardLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private static void doNothing(DialogInterface dialog, int which)
    {

    }

    private static void dismissErrorDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Cancelling the confirmation leaves the payment screen entirely rather than going back to the
     * choices.
     */
    private void onCancelRenewal(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if(getFragmentManager() != null)
        {
            getFragmentManager().popBackStack();
        }
    }

    private void popBackStackAndDismiss(DialogInterface dialog, int which)
    {
        if(getFragmentManager() != null)
        {
            //ok button
            getFragmentManager().popBackStack();
        }
        dialog.dismiss();
    }


    /**
     * Shows description, validUntil as dd-MM-yyyy and price through the conferma_rinnovo format
     * string. The dialog cannot be cancelled, so it closes only through Confirm or Cancel; nothing
     * is shown when the fragment is detached.
     */
    private void showConfirmDialog(TicketProduct renewal, DialogInterface.OnClickListener clickListener) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        if(getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(String.format(
                            getString(R.string.conferma_rinnovo),
                            renewal.getDescription(),
                            simpleDateFormat.format(renewal.getValidUntil()),
                            renewal.getPrice())
                    )
                    .setPositiveButton(getString(R.string.conferma), clickListener)
                    .setCancelable(false)
                    .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> onCancelRenewal(dialog, which)).show();
        }
    }

    /**
     * The message is a fixed lead text plus the server message after a space; OK pops this screen.
     */
    private void showErrorDialog(String errorMessage)
    {
        if(getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.acquisto_non_riuscito))
                    .setCancelable(false)
                    .setMessage(getString(R.string.acquisto_non_riuscito_testo) + " " + errorMessage)
                    .setPositiveButton(
                            getString(android.R.string.ok), (dialog, which) -> popBackStackAndDismiss(dialog, which)).show();
        }
    }

    /**
     * Not cancellable, so only OK closes it, and OK returns to the previous screen.
     */
    private void showSuccessDialog()
    {
        if(getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.rinnovo_eseguito)
                    .setMessage(R.string.rinnovo_eseguito_testo)
                    .setPositiveButton(
                            getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(getFragmentManager() != null) {
                                        //ok button
                                        getFragmentManager().popBackStack();
                                    }


                                    dialog.dismiss();
                                }
                            }
                    ).setCancelable(false).show();
        }
    }

    /**
     * Returns false only when the request JSON cannot be built. The payment sheet result comes
     * back through onActivityResult with googlePayRequestCode.
     */
    private boolean startGooglePay() {
        // The choices are hidden before the request is built, so they stay hidden when false is
        // returned.
        paymentChoiceLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        PaymentDataRequest request;

        try {
            // The request JSON comes from the renewal; a JSONException is logged and ends the
            // attempt.
            request = PaymentDataRequest.fromJson(AcquistoHelper.buildRenewalPaymentRequest(this.renewal).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (request == null) {
            return true;
        }

        // loadPaymentData returns a pending task; resolveTask shows the payment sheet and delivers
        // the outcome under googlePayRequestCode.
        Task<PaymentData> futurePaymentData = paymentsClient.loadPaymentData(request);

        AutoResolveHelper.resolveTask(
                futurePaymentData,
                getActivity(),
                googlePayRequestCode
        );


        return true;
    }

    /**
     * When the field holds a valid address, it is stored in email and saved to or cleared from
     * preferences as the checkbox says. An invalid field leaves email unchanged, so the result is
     * the previous address, or null if none was accepted yet.
     */
    public String readEmail() {
        if(isValidEmail(this.emailEdit.getText().toString()))
        {
            this.email = this.emailEdit.getText().toString();

            if(this.saveEmailCheck.isChecked())
            {

                AppPreferences appPreferences = new AppPreferences(getContext());
                appPreferences.setUserMail(this.email);
            }
            else
            {
                AppPreferences appPreferences = new AppPreferences(getContext());
                appPreferences.setUserMail(null);
            }
        }

        return this.email;
    }

    public void showCardDataError()
    {
        // The dialog is built before the null-context check below.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.attenzione));
        builder.setMessage(R.string.errore_visualizzazione_seldalix);

        builder.setPositiveButton(
                getString(android.R.string.ok),
                (dialog, id) -> dismissErrorDialog(dialog,id));

        builder.setCancelable(false);

        builder.show();

        // The error is logged to analytics only while a context exists.
        if (getContext() != null) {
            AnalyticsLogger analytics = new AnalyticsLogger(getContext());
            analytics.logError("Seldalix visualization error");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case googlePayRequestCode:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData;
                        paymentData = PaymentData.getFromIntent( data);
                        // Without payment data a toast is shown and the progress view stays
                        // visible.
                        if(paymentData ==null) {
                            Toast.makeText(getContext(), R.string.google_pay_error,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        String paymentInfo = paymentData.toJson();
                        String mail;

                        // The Google Pay address is used only when none was typed. If it is
                        // missing or invalid, an error is shown and no confirm dialog opens.
                        if(this.email == null)
                        {

                            try {
                                // Reads the "email" key of the payment JSON; a missing key throws
                                // JSONException and ends in the same catch as an invalid address.
                                this.email = new JSONObject(paymentInfo).getString("email");
                                if (!isValidEmail(this.email)) {
                                    this.email = null;
                                    throw new Exception();
                                }
                            } catch (Exception e) //mail non fornita
                            {
                                this.email = null;
                                showErrorDialog(getString(R.string.nessuna_mail_fornita));
                                return;
                            }
                        }

                        // The local copy is what the confirm lambda captures, so later changes to
                        // the field do not reach this purchase.
                        mail = this.email;

                        showConfirmDialog(this.renewal, (dialog, which) -> completeRenewal(paymentInfo, mail, dialog, which));



                        break;
                    // Cancelling the sheet restores the payment choices so another method can be
                    // picked.
                    case Activity.RESULT_CANCELED:
                        paymentChoiceLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        break;
                    // A Google Pay error leaves the screen without a dialog.
                    case AutoResolveHelper.RESULT_ERROR:
                        AutoResolveHelper.getStatusFromIntent(data);
                        FragmentManager fm = getFragmentManager();
                        if(fm != null)
                        {
                            fm.popBackStack();
                        }
                        break;
                    default:
                        // Do nothing.
                }
                break;
            default:
                // Do nothing.
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before the arguments are checked, so early returns still give back a
        // full layout, but one with no listeners attached.
        View v = inflater.inflate(R.layout.fragment_rinnovo_seldalix, container, false);

        this.cardForm = v.findViewById(R.id.cardFormMultiline);
        holderNameText = v.findViewById(R.id.txtNomeTitolare);
        cardNumberText = v.findViewById(R.id.txtNumeroCarta);
        descriptionText = v.findViewById(R.id.txtDescRinnovo);
        this.photoImage = v.findViewById(R.id.imgFoto);
        this.validityText = v.findViewById(R.id.txtValidita);
        this.paymentChoiceLayout =  v.findViewById(R.id.layoutSceltaPagamento);
        this.creditCardLayout =  v.findViewById(R.id.layoutCreditCard);
        this.creditCardButton =  v.findViewById(R.id.btnCreditCard);
        this.googlePayButton =  v.findViewById(R.id.btnGooglePay);
        this.payButton = v.findViewById(R.id.btnPay);
        this.totalText = v.findViewById(R.id.txtTotale);
        this.progressLayout = v.findViewById(R.id.progressAcquisto);
        this.saveEmailCheck = v.findViewById(R.id.chkSalvaMail);
        this.emailEdit = v.findViewById(R.id.txtMail);
        this.calendarLayout = v.findViewById(R.id.layoutCalendario);
        this.creditCardLayout.setVisibility(View.GONE);
        this.paymentChoiceLayout.setVisibility(View.VISIBLE);
        // Reset so a missing or wrongly typed argument leaves no product from an earlier view.
        this.renewal = null;

        Bundle bundle = this.getArguments();

        if(bundle != null)
        {
            this.renewal = (TicketProduct)bundle.getSerializable("rinnovo");
            if(this.renewal == null)
            {
                Toast.makeText(getContext(), R.string.impossibile_recuperare_info_acquisto,
                        Toast.LENGTH_LONG).show();
                return v;
            }
        }
        else
        {
            Toast.makeText(getContext(), R.string.impossibile_recuperare_info_acquisto,
                    Toast.LENGTH_LONG).show();
            return v;
        }

        // The picker's range is set once here from the renewal as it arrived; picking a day later
        // does not move it.
        this.startCalendar =Calendar.getInstance();
        this.startCalendar.setTime(this.renewal.getValidUntil());
        this.endCalendar =(Calendar) this.startCalendar.clone();
        this.endCalendar.add(Calendar.DATE,30);

        this.updateValidityText();

        AppPreferences appPreferences = new AppPreferences(getContext());
        this.cardData = appPreferences.loadSeldaLix();

        // Without card data nothing after this is set up, so the pay and Google Pay buttons stay
        // without listeners.
        if(this.cardData == null)
        {
            this.showCardDataError();
            return v;
        }

        // A missing photo, name or card number each shows the error dialog, but setup goes on, so
        // several dialogs can stack.
        if(this.cardData.getPhoto() != null)
        {
            this.photoImage.setImageBitmap(this.cardData.getPhoto());
        }
        else
        {
            this.showCardDataError();
        }

        String name = this.cardData.firstName;
        String surname = this.cardData.lastName;

        if ( name != null && surname != null ) {
            this.holderNameText.setText(String.format("%s %s", name, surname));
        }
        else
        {
            this.showCardDataError();
        }

        String cardNumber = this.cardData.cardNumber;

        if ( cardNumber != null ) {
            this.cardNumberText.setText(String.format("N° %s", cardNumber));
        }
        else
        {
            this.showCardDataError();
        }

        calendarLayout.setOnClickListener(v2 -> showCalendarPicker(v2));

        this.totalAmount = this.renewal.getPrice();
        // totale_biglietto is filled with the float price.
        this.totalText.setText(String.format(getString(R.string.totale_biglietto), this.totalAmount));
        this.descriptionText.setText(String.format("%s%s", getString(R.string.rinnovo_abbonamento),this.renewal.getCode()));

        purchaseHelper = new AcquistoHelper(getActivity());
        // Built once for each view creation, so the card and Google Pay paths send the same
        // reference.
        orderRef = AcquistoHelper.buildRenewalTransactionCode(this.cardData);

        // The client is created only while attached; the readiness check below uses it as well.
        if (getActivity() != null) {
            paymentsClient =
                    Wallet.getPaymentsClient(
                            getActivity(),
                            new Wallet.WalletOptions.Builder()
                                    .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                    .build());
        }
        // A request that cannot be built skips the check, and the Google Pay button keeps the
        // visibility set in the layout.
        IsReadyToPayRequest request = null;
        try {
            request = IsReadyToPayRequest.fromJson(AcquistoHelper.buildPaymentsRequest().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(request != null)
        {
            Task<Boolean> task = paymentsClient.isReadyToPay(request);
            task.addOnCompleteListener(completedTask -> onReadyToPay(completedTask));
        }

        v.findViewById(R.id.btnGooglePay).setOnClickListener(v2 -> onGooglePayClicked(v2));
        this.creditCardButton.setOnClickListener(v2 -> onCreditCardClicked(v2));
        this.payButton.setOnClickListener(v2 -> onPayClicked(v2));

        // The saved address fills the field and ticks the box; the listener is attached only
        // afterwards, so restoring does not call onSaveEmailChanged.
        appPreferences = new AppPreferences(getContext());
        String mail = appPreferences.getUserMail();

        if(mail != null)
        {
            this.saveEmailCheck.setChecked(true);
            this.emailEdit.setText(mail);
        }

        this.saveEmailCheck.setOnCheckedChangeListener((v2, checked) -> onSaveEmailChanged(v2, checked));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads renewal.getValidUntil, so it needs a non-null renewal, as set in onCreateView or after
     * a date is confirmed.
     */
    public void updateValidityText() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        this.validityText.setText(String.format("%s%s", getString(R.string.valido_dal), simpleDateFormat.format(this.renewal.getValidUntil())));
    }


}
