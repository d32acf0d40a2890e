/*
 * Registers a transit card read over NFC together with a fiscal code the user types. onResume
 * enables foreground dispatch so tag taps reach the hosting activity, and handleNfcIntent reads
 * the tag UID and a digit code from the card; when both pass the client's checks, the read prompt
 * gives way to the card layout. The register button then sends code, UID and fiscal code through
 * registerSubscription. The callback either saves the returned card and opens the renewal list,
 * offers an overwrite retry on conflict, or returns to the read prompt. Three layouts (read
 * prompt, card read, progress) are switched together at each step, and cardRead records whether a
 * card is currently held.
 */
package seldalix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.util.Hex;

import it.genova.amt.app.R;
import app.amt.AppPreferences;
import app.amt.SeldaLixCallback;
import app.amt.SeldaLixClient;
import app.transit.CardData;
import it.genova.amt.app.vars.GlobalVars;

import java.io.IOException;

public class SeldaLixNfcRegisterFragment extends Fragment {

    /**
     * Read prompt: shown at start, after any failed registration and after a cancelled overwrite.
     */
    private LinearLayout readLayout;
    private LinearLayout cardLayout;
    private LinearLayout progressLayout;

    private EditText cfField;

    private NfcAdapter nfcAdapter;

    /**
     * cardCode is the digit string from readCardCode and cardUid the tag UID as uppercase hex;
     * both are set on each accepted tap and sent together by registerCard.
     */
    private String cardCode;
    private String cardUid;

    /**
     * Created in onCreateView and reused for every registration attempt, including the overwrite
     * retry.
     */
    private SeldaLixClient registrationClient;

    /**
     * Set once a valid card is read, so later taps are ignored until onResume or a failed
     * registration clears it.
     */
    private boolean cardRead;

    /**
     * Hides the soft keyboard left open by the fiscal code field before the screen switches to the
     * progress layout.
     */
    private void onRegisterClick(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        registerCard(false);

    }

    /**
     * Expects the tag and its UID as the NfcAdapter.EXTRA_TAG and EXTRA_ID extras, as foreground
     * dispatch supplies them. While a card is held it returns at once, so a second tap cannot
     * replace the code and UID the user is about to register.
     */
    public void handleNfcIntent(Intent intent) {
        if (this.cardRead) {
            return;
        }

        Tag receivedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (uid != null) {
            // Hex.bytesToStringUppercase turns each byte into two uppercase hex digits; for
            // example bytes 0x04, 0xA1, 0x3C give "04A13C".
            cardUid = Hex.bytesToStringUppercase(uid);
        } else {
            cardUid = null;
        }

        cardCode = readCardCode(receivedTag);
        if (cardCode == null || cardUid == null) {
            Toast.makeText(getContext(), getString(R.string.impossibile_leggere_carta), Toast.LENGTH_LONG).show();
        } else {
            // Note the UID, not the card code, is what goes to isValidSubscriptionCode. A card
            // that reads but fails either check shows carta_non_valida and leaves cardRead false,
            // so the user can tap again.
            if (SeldaLixClient.isValidCodSm(cardCode) && SeldaLixClient.isValidSubscriptionCode(cardUid)) {
                readLayout.setVisibility(View.GONE);
                cardLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                cardRead = true;
            } else {
                Toast.makeText(getContext(), getString(R.string.carta_non_valida), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the card code from page 4 on: the low nibble of each of the first seven bytes, as digits.
     */
    public String readCardCode(Tag t) {
        // MifareUltralight.get returns null when the tag does not support that technology, which
        // ends in the unreadable-card toast in handleNfcIntent.
        MifareUltralight reader = MifareUltralight.get(t);
        if (reader == null) {
            return null;
        }
        byte[] data;
        try {
            reader.connect();
            // readPages returns four pages of four bytes, here pages 4 to 7 as 16 bytes; only the
            // first seven bytes are used below.
            data = reader.readPages(4);
            reader.close();

            if (data == null) {
                return null;
            }

            String codSm = "";
            // Each byte keeps only its low four bits, written in decimal. For example 0x30 0x31
            // 0x32 0x33 0x34 0x35 0x36 give "0123456"; a nibble of 10 to 15 adds two characters,
            // so the result can be longer than seven.
            for (int i = 0; i < data.length && i < 7; i++) {
                data[i] = (byte) (data[i] & 0x0F);
                codSm += String.valueOf(data[i]);
            }
            return codSm;
        } catch (IOException ex) {
            // The connection may still be open after a failed read, so it is closed here too; a
            // failure of this close does not change the null result.
            try {
                reader.close();
            } catch (IOException ignored) {
                // the tag is already gone
            }
            return null;
        }
    }

    /**
     * overwrite is false on the first attempt and true only from confirmOverwrite, after the user
     * agrees to replace an existing registration. The fiscal code is read and trimmed at call time
     * and captured as final so onCardReceived stores the same value that was sent.
     */
    public void registerCard(final boolean overwrite) {
        cardLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        final String cf = cfField.getText().toString().trim();

        SeldaLixCallback callback = new SeldaLixCallback() {
            @Override
            public void onError(String errorMessage) {
                // Callbacks can arrive after the fragment is detached; the context check then
                // skips the dialog and layout changes. This path always shows errore_dati_errati
                // and ignores errorMessage, and resetting cardRead lets the next tap be read.
                if (getContext() != null) {
                    SeldaLixClient.showErrorDialog(getContext(), getContext().getString(R.string.errore_dati_errati));
                    cardLayout.setVisibility(View.GONE);
                    readLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    cardRead = false;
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
                // Confirming re-sends the same cardCode, cardUid and fiscal code with overwrite
                // true; the progress layout stays visible meanwhile.
                builder.setPositiveButton(R.string.associa_questo_dispositivo, (dialogInterface, i) -> confirmOverwrite(dialogInterface, i));
                builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> cancelOverwrite(dialogInterface, i));
                builder.show();
            }

            @Override
            public void onDeregistered() {}

            private void confirmOverwrite(DialogInterface dialogInterface, int i) {
                registerCard(true);
            }

            // Returns to the read prompt and clears cardRead, so the user must tap the card again
            // to retry.
            private void cancelOverwrite(DialogInterface dialogInterface, int i) {
                cardLayout.setVisibility(View.GONE);
                readLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                cardRead = false;
                dialogInterface.dismiss();
            }

            @Override
            public void onCardReceived(CardData card) {
                // The activity is needed for analytics, preferences and the fragment transaction;
                // if it is gone, the received card is not saved.
                if (getActivity() == null || getActivity().getBaseContext() == null) {
                    Log.e("SeldaLix", "No context, impossbile to continue the registration process");
                    return;
                }

                ((GlobalVars)getActivity().getApplication()).getAnalyticsLogger().logSeldaLix("Registered");

                // The stored card carries the fiscal code from the form, set before saving.
                card.fiscalCode=cf;

                AppPreferences appPreferences = new AppPreferences(getActivity().getBaseContext());
                appPreferences.saveSeldaLix(card);

                RenewalListFragment newFragment = new RenewalListFragment();
                FragmentManager fragmentManager = getFragmentManager();
                if(fragmentManager != null){
                    // popBackStack is asynchronous, so the count does not change while the loop
                    // runs and count minus one pops are queued; with three entries, two pops leave
                    // only the first. The renewal list is then pushed on top of that entry.
                    for(int i=0; i<fragmentManager.getBackStackEntryCount()-1;i++){
                        fragmentManager.popBackStack();
                    }
                }
                if (getContext() != null) {
                    // commitAllowingStateLoss lets the transaction go ahead even if the activity
                    // has already saved its state, where commit would throw. The cast expects the
                    // fragment's context to be an AppCompatActivity.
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
        // A false result is handled here with impossibile_registrare_seldalix and a return to the
        // read prompt; outcomes that arrive through the callback are handled above.
        boolean isOk = registrationClient.registerSubscription(cardCode, cardUid, cf, overwrite, callback);
        if (!isOk && getContext() != null) {
            SeldaLixClient.showErrorDialog(getContext(), getContext().getString(R.string.impossibile_registrare_seldalix));
            cardLayout.setVisibility(View.GONE);
            readLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            cardRead = false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_city_pass_nfcregister, container, false);

        this.readLayout = root.findViewById(R.id.layoutLeggiTessera);
        this.cardLayout = root.findViewById(R.id.layoutTesseraLetta);
        this.progressLayout = root.findViewById(R.id.layoutProgress);
        readLayout.setVisibility(View.VISIBLE);
        cardLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        this.cfField = root.findViewById(R.id.txtSeldaLixCF);

        registrationClient = new SeldaLixClient(getContext());

        View b = root.findViewById(R.id.buttonNFCRegister);
        b.setOnClickListener(this::onRegisterClick);

        return root;
    }

    /**
     * Foreground dispatch has to be disabled before the activity pauses; onResume enables it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 (S) a PendingIntent must state its mutability; it is mutable so
                // the system can add the tag extras to the intent. FLAG_ACTIVITY_SINGLE_TOP
                // delivers the intent to the running activity instead of starting a new instance.
                pi = PendingIntent.getActivity(getContext(), 0, (new Intent(getActivity(), getActivity().getClass())).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            } else {
                pi = PendingIntent.getActivity(getContext(), 0, (new Intent(getActivity(), getActivity().getClass())).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            }
            nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

            // Null intent filters and tech lists make the activity receive every tag discovered
            // while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(getActivity(), pi, null, null);
            // Each resume clears cardRead, so a tap after returning to the screen is read again.
            this.cardRead = false;
        }
    }

}
