/*
 * Shows two SMS ticket cards. A tap asks for confirmation in a dialog and, on yes, opens the
 * device's messaging app with a preset recipient and message body. onCreateView binds the cards
 * and the analytics logger, and onClick chooses the body text for the tapped card.
 * showSmsConfirmation logs the offer and builds the dialog, and sendSmsTicket launches the
 * messaging app and logs again with the confirmed flag set.
 */
package app.ila;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.like.LikeButton;

import app.amt.AnalyticsLogger;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

public class SmsTicketFragment extends Fragment implements View.OnClickListener {

    /**
     * context and tracker are set in onCreateView; tracker stays null without an activity, but
     * then no card gets a listener, so the click path cannot run.
     */
    private Context context;
    private AnalyticsLogger tracker;

    private void showSmsConfirmation(String number, String ticket) {
        AlertDialog dialogSMS = new AlertDialog.Builder(context).create();
        // Logged with false before the user answers; sendSmsTicket logs the same ticket again with
        // true.
        tracker.logBuySmsTicket(ticket, false);
        dialogSMS.setMessage(getString(R.string.messaggio_dialog_sms));
        dialogSMS.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                (dialog, which) -> sendSmsTicket(number, ticket, dialog, which));
        dialogSMS.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
                (dialog, which) -> dismissSmsDialog(dialog, which));
        dialogSMS.show();
    }

    private void sendSmsTicket(String number, String ticketString, DialogInterface dialog, int which) {
        launchSmsApp(number, ticketString);
        // The confirmed log is written after the launch attempt, even when no messaging app was
        // found and nothing started.
        tracker.logBuySmsTicket(ticketString, true);
    }

    private static void dismissSmsDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void launchSmsApp(String number, String ticketString) {
        // ACTION_SENDTO with an smsto: URI targets messaging apps; sms_body only prefills the
        // text, so the user still has to send it.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + number));
        sendIntent.putExtra("sms_body", ticketString);
        // resolveActivity returns null when no app handles the intent, and starting it anyway
        // would throw ActivityNotFoundException, so the tap does nothing instead.
        if (getActivity() != null && sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Both cards send to the same recipient; only the message body differs.
        String number = "5550100";

        if (i == R.id.cardViewOrdinario) {
            showSmsConfirmation(number, "AMT");

        } else if (i == R.id.cardViewCorsaSingola) {
            showSmsConfirmation(number, "ASC");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bigliettosms, container, false);
        context = getContext();
        Activity activity = getActivity();
        // Without an activity the layout is returned with no header set and no card listeners.
        if (activity != null) {
            tracker = ((GlobalVars) activity.getApplication()).getAnalyticsLogger();

            /*
             *  Header
             */
            ImageView header = view.findViewById(R.id.imageViewHeader);
            header.setImageResource(R.drawable.iv_biglietto);

            ImageView linea = view.findViewById(R.id.iconBar);
            linea.setImageResource(R.drawable.ic_biglietto);

            TextView nome = view.findViewById(R.id.nome);
            nome.setText(R.string.acquisto_biglietti);

            LikeButton favorito = view.findViewById(R.id.addPreferiti);
            favorito.setVisibility(View.INVISIBLE);

            CardView cardViewOrdinario = view.findViewById(R.id.cardViewOrdinario);
            cardViewOrdinario.setOnClickListener(this);

            CardView cardViewCorsaSingola = view.findViewById(R.id.cardViewCorsaSingola);
            cardViewCorsaSingola.setOnClickListener(this);

        }
        return view;
    }

}
