/*
 * Form for registering a transit card by number, name, surname and fiscal code, with an entry to
 * the NFC registration screen on devices that have an NFC adapter. The register button hides the
 * form behind a progress layout and calls registerCard, which sends the trimmed fields through a
 * new SeldaLixClient. The callback either saves the returned card with the fiscal code and
 * replaces the back stack with the renewal list, asks before overwriting an existing registration,
 * or brings the form back with an error dialog. registerButton, formLayout and progressLayout are
 * switched together at each of these steps.
 */
package seldalix;

import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.genova.amt.app.R;
import app.amt.AppPreferences;
import app.amt.SeldaLixCallback;
import app.amt.SeldaLixClient;
import app.transit.CardData;
import it.genova.amt.app.vars.GlobalVars;

/**
 * Subscription registration fragment.
 * Allows to enter card data and register the card.
 */
public class SeldaLixRegisterFragment extends Fragment {

    /**
     * Read on each registerCard call, including the overwrite retry; the form is hidden while a
     * request runs, so the retry sends the same values.
     */
    private EditText numberField, nameField, surnameField, cfField;
    private Button registerButton;

    private ConstraintLayout formLayout;
    private LinearLayout progressLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * OK handler of the NFC-disabled dialog; it only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_city_pass_register, container, false);

        formLayout = root.findViewById(R.id.layoutRegistraTessera);
        progressLayout = root.findViewById(R.id.layoutProgress);

        // NfcManager.getDefaultAdapter returns null on devices without NFC hardware, and the NFC
        // entry is then hidden.
        NfcAdapter nfcAdapter = null;
        if (getContext() != null) {
            NfcManager nfcManager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
            nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter == null) {
                root.findViewById(R.id.cardViewNFCRegister).setVisibility(View.GONE);
            }
        }

        // Copied into an effectively final local so the lambda can capture it. The adapter is
        // looked up once per view, but isEnabled is checked on each click, so turning NFC on in
        // settings takes effect without recreating the view.
        NfcAdapter finalNfcAdapter = nfcAdapter;
        root.findViewById(R.id.cardViewNFCRegister).setOnClickListener(view -> onNfcCardClick(finalNfcAdapter, view));

        numberField = root.findViewById(R.id.txtSeldaLixNumber);
        nameField = root.findViewById(R.id.txtSeldaLixName);
        surnameField = root.findViewById(R.id.txtSeldaLixSurname);
        cfField = root.findViewById(R.id.txtSeldaLixCF);

        registerButton = root.findViewById(R.id.buttonRegister);
        registerButton.setOnClickListener(this::onRegisterClick);

        return root;
    }

    private void onNfcCardClick(NfcAdapter nfcAdapter, View v) {
        // A missing adapter and NFC switched off both lead to the same nfc_disabilitato dialog.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            if (getContext() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.nfc_disabilitato);
                builder.setPositiveButton(getContext().getString(android.R.string.ok), (dialogInterface, i) -> dismissDialog(dialogInterface, i));
                builder.show();
            }
        } else {
            if (getFragmentManager() != null) {
                // Replacing with addToBackStack lets back return to this form.
                // executePendingTransactions runs the transaction at once instead of later on the
                // main thread, and commitAllowingStateLoss avoids an exception if state is already
                // saved.
                getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new SeldaLixNfcRegisterFragment()).addToBackStack(null).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
        }
    }

    private void onRegisterClick(View v) {
        // Disabling the button as well as hiding the form prevents a second submission while the
        // request is pending.
        registerButton.setEnabled(false);
        formLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        registerCard(false);

    }

    public void registerCard(final boolean overwrite) {
        // A new client is built for each attempt, including the overwrite retry.
        SeldaLixClient registrationClient = new SeldaLixClient(getContext());
        String cardNumber = numberField.getText().toString().trim();
        String name = nameField.getText().toString().trim();
        String surname = surnameField.getText().toString().trim();
        final String cf = cfField.getText().toString().trim();

        SeldaLixCallback callback = new SeldaLixCallback() {
            @Override
            public void onError(String errorMessage) {
                if (getContext() != null) {
                    // Any failure reported through the callback shows
                    // impossibile_registrare_seldalix, ignoring errorMessage, and brings back the
                    // form and button so the user can edit and resend. Nothing changes if the
                    // fragment is detached.
                    SeldaLixClient.showErrorDialog(getContext(), getContext().getString(R.string.impossibile_registrare_seldalix));
                    registerButton.setEnabled(true);
                    formLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onConflict() {
                // No second prompt on the overwrite retry, so a conflict cannot loop; it fails the
                // registration instead.
                if (overwrite) {
                    // Reached when the server still reports a conflict on a request already sent
                    // with overwrite true.
                    onError(null);
                    return;
                }
                if (getContext() == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.avvertenza);
                builder.setMessage(R.string.warning_seldalix_gia_registrato);
                // Confirming resends the current fields with overwrite true while the progress
                // layout stays visible.
                builder.setPositiveButton(R.string.associa_questo_dispositivo, (dialogInterface, i) -> confirmOverwrite(dialogInterface, i));
                builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> cancelOverwrite(dialogInterface, i));
                builder.show();
            }

            @Override
            public void onDeregistered() {}

            private void confirmOverwrite(DialogInterface dialogInterface, int i) {
                registerCard(true);
            }

            private void cancelOverwrite(DialogInterface dialogInterface, int i) {
                // Cancelling restores the form and button without sending anything.
                registerButton.setEnabled(true);
                formLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                dialogInterface.dismiss();
            }

            @Override
            public void onCardReceived(CardData card) {
                // If the fragment is detached it returns before logging or saving, so the received
                // card is not stored.
                if (getActivity() == null || getContext() == null) {
                    return;
                }
                ((GlobalVars)getActivity().getApplication()).getAnalyticsLogger().logSeldaLix("Registered");


                // The saved card carries the fiscal code captured when the request was built.
                card.fiscalCode=cf;
                AppPreferences appPreferences = new AppPreferences(getContext());
                appPreferences.saveSeldaLix(card);

                RenewalListFragment newFragment = new RenewalListFragment();
                FragmentManager fragmentManager = getFragmentManager();
                if(fragmentManager != null){
                    // popBackStack is asynchronous, so the count stays fixed during the loop and
                    // count minus one pops are queued; with three entries, two pops leave only the
                    // first, and the renewal list is pushed on top of it.
                    for(int i=0; i<fragmentManager.getBackStackEntryCount()-1;i++){
                        fragmentManager.popBackStack();
                    }
                }
                if (getContext() != null) {
                    // The cast expects the fragment's context to be an AppCompatActivity;
                    // commitAllowingStateLoss lets this run even after the activity saved its
                    // state.
                    FragmentTransaction transaction = ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, newFragment);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }

            @Override
            public void onCardVerified(CardData card) {}

            @Override
            public void onNotFound() {
            }
        };
        // false means the client rejected the fields before sending, shown as errore_dati_errati.
        // Errors after sending show impossibile_registrare_seldalix.
        boolean isOk = registrationClient.registerCard(cardNumber, name, surname, cf, overwrite, callback);
        // Restores the form and button as onError does, but with the errore_dati_errati message.
        if (!isOk && getContext() != null) {
            SeldaLixClient.showErrorDialog(getContext(), getContext().getString(R.string.errore_dati_errati));
            registerButton.setEnabled(true);
            formLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }

    }

}
