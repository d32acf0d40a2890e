/*
 * Wraps the app's private SharedPreferences file with typed getters and setters for flags, the
 * data version, the user mail and topic subscriptions, and delegates the stored card to
 * SeldaLixClient. The preferences handle is static, so the first constructed instance opens it and
 * every later instance shares it. Each instance keeps its own Context for dialogs and the card
 * client. loadSeldaLix also moves a card kept as JSON under an older key into SeldaLixClient's
 * store.
 */
package app.amt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import it.genova.amt.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.transit.CardData;

public class AppPreferences {
    //region Private members
    private Context context;
    /**
     * Opened once by the first constructor and never replaced, so later instances' Contexts are
     * not used to open it.
     */
    private static SharedPreferences prefs;
    //endregion

    //region Constructors
    public AppPreferences(Context ctx) {
        if (prefs==null) {
            prefs = ctx.getSharedPreferences("it.genova.amt.app", Context.MODE_PRIVATE);
        }

        context=ctx;
    }
    //endregion

    //region Public methods
    public CardData loadSeldaLix() {
        // Returns the client's stored card when there is one. Otherwise it copies the legacy JSON
        // entry into a CardData, saves it through the client and returns it. It returns null when
        // neither source has a card or when the copy throws.
        AnalyticsLogger logger=new AnalyticsLogger(context);
        SeldaLixClient client = new SeldaLixClient(context);
        CardData seldaLix=client.getStoredCard();

        if (seldaLix != null) {
            return seldaLix;
        }
        String regCp=prefs.getString("RegisteredSeldaLix", null);

        if (regCp==null) {
            return null;
        }
        logger.logSeldaLix("migration_START");

        try {
            JSONObject cardData = new JSONObject(regCp);

            // Values are taken by position in names(), not by key, so the legacy JSON's key order
            // decides which value lands in which field. Fewer than nine keys throws and ends in
            // the catch.
            JSONArray names = cardData.names();

            //Build a CardData from the JSON fields, in order
            CardData data=new CardData();
            data.cardNumber=cardData.getString(names.getString(0));
            data.firstName=cardData.getString(names.getString(1));
            data.lastName=cardData.getString(names.getString(2));
            data.email=cardData.getString(names.getString(3));
            data.phone=cardData.getString(names.getString(4));
            data.fiscalCode=cardData.getString(names.getString(5));
            data.address=cardData.getString(names.getString(6));
            data.city=cardData.getString(names.getString(7));
            // The validity string goes through the Date(String) parser and is rewritten as
            // dd-MM-yyyy in the device locale. A string that parser rejects throws and the
            // migration fails.
            data.validity=new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(cardData.getString(names.getString(8))));
            // saveCard needs a registration date; the old format has none, so the card counts as registered now
            data.registrationDate=new Date();

            //Store the migrated card
            client.saveCard(data);

            logger.logSeldaLix("migration_DONE");

            return data;
        }
        catch (Exception ex) {
            // Any exception, from JSON, date parsing or saving, ends here. It shows a
            // non-cancelable dialog when a Context is present and returns null, so callers see no
            // card.
            logger.logSeldaLix("migration_FAIL");

            if (context!=null) {
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.attenzione));
                builder.setMessage(R.string.errore_visualizzazione_seldalix);
                builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> dismissDialog(dialog, which));
                builder.setCancelable(false);
                builder.show();
            }
            return null;
        }
    }

    public boolean isTopicSubscribed(String topic) {
        // Flags live under "topic_" plus the topic name; a topic never set reads as not
        // subscribed.
        return prefs.getBoolean( "topic_"+topic, false);
    }

    public boolean isFirstRun()
    {
        // Defaults to true, so a fresh install counts as a first run until setFirstRun(false) is
        // called.
        return prefs.getBoolean("firstrun", true);
    }
    public boolean isUserRejectingPos()
    {
        return prefs.getBoolean("user_rejecting_pos", false);
    }
    public boolean isNotificationFirstRun() {
        return prefs.getBoolean("notificationFirstRun", true);
    }

    public void markNotificationFirstRunDone() {
        // apply writes in the background, but the in-memory value changes at once, so
        // isNotificationFirstRun returns false right after.
        prefs.edit().putBoolean("notificationFirstRun", false).apply();
    }

    public boolean isAssistive()
    {
        return prefs.getBoolean("ASSISTIVE", false);
    }

    public boolean isFavorites()
    {
        return prefs.getBoolean("PREFERITI", false);
    }

    public void disableTicketAlert()
    {
        prefs.edit().putBoolean("ticketAlert", false).apply();
    }

    public void saveSeldaLix(CardData data) {
        SeldaLixClient client=new SeldaLixClient(context);
        client.saveCard(data);
    }

    public void clearSeldaLix() {
        // The legacy entry and the stored card are both removed.
        prefs.edit().remove("RegisteredSeldaLix").apply();

        SeldaLixClient client = new SeldaLixClient(context);
        client.deleteStoredCard();
    }

    public void setAssistive(boolean val) { prefs.edit().putBoolean("ASSISTIVE", val).apply(); }

    public void setDataVersion(String val) {
        prefs.edit().putString("dataversion", val).apply();
    }

    public void setFirstRun(boolean val)
    {
        prefs.edit().putBoolean("firstrun", val).apply();
    }

    public void setFavorites(boolean val) { prefs.edit().putBoolean("PREFERITI", val).apply(); }

    public void setTopicSubscribed(String topic, boolean subscribed) {
        prefs.edit().putBoolean( "topic_"+topic, subscribed).apply();
    }
    public void setUserRejectingPos(boolean rejecting) {
        prefs.edit().putBoolean("user_rejecting_pos", rejecting).apply();
    }

    public void setUserMail(String val) { prefs.edit().putString("usermail", val).apply(); }

    public String getUserMail() { return prefs.getString("usermail", null); }

    public void clearUserMail() { prefs.edit().remove("usermail").apply(); }

    public String getDataVersion() {
        // Null until setDataVersion has been called.
        return prefs.getString("dataversion", null);
    }
    //endregion

    //region Private methods
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    //endregion
}
