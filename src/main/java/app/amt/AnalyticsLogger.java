/*
 * Sends app usage events to Firebase Analytics. Each public method packs its arguments into a
 * Bundle under fixed keys and logs one event with a fixed name. The exception is logEvent, which
 * logs an event named by the caller with no parameters. An instance holds only the analytics
 * handle, so the other classes here build one wherever they need it.
 */
package app.amt;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    //region Private members
    private FirebaseAnalytics analytics;
    //endregion

    //region Constructors
    public AnalyticsLogger(Context ctx) {
        // getInstance hands back the app-wide analytics object.
        analytics=FirebaseAnalytics.getInstance(ctx);
    }
    //endregion

    //region Public types
    public enum PurchaseStep {
        /**
         * Sent by constant name through toString in logPurchaseTicket, so renaming a constant
         * changes the "type" value seen in reports.
         */
        ask, done, fail
    }
    //endregion

    //region Public methods
    public void logBuySmsTicket(String ticketCode, boolean done) {
        Bundle bundle=new Bundle();
        bundle.putString("code", ticketCode);

        // The flag only picks the event name; both events carry the ticket code under "code".
        if (done==true) {
            analytics.logEvent("Buy_SMS_ticket_done", bundle);
        } else {
            analytics.logEvent("Buy_SMS_ticket", bundle);
        }
    }

    public void logSeldaLix(String action) {
        Bundle bundle=new Bundle();
        bundle.putString("action", action);
        analytics.logEvent("SeldaLix", bundle);
    }

    public void logError(String errorType) {
        Bundle bundle = new Bundle();
        bundle.putString("errorType", errorType);
        analytics.logEvent("Error", bundle);
    }

    public void logEvent(String eventName) {
       analytics.logEvent(eventName, null);
    }

    public void logLineSelected(String codiceLinea) {
        Bundle bundle=new Bundle();
        bundle.putString("code", codiceLinea);
        analytics.logEvent("Line_selected", bundle);
    }

    public void logSelectedTicket(String itemId) {
        Bundle bundle=new Bundle();
        bundle.putString("ticketType", itemId);
        analytics.logEvent("SelectedTicket", bundle);
    }

    public enum PaymentMethod {
        /**
         * Like PurchaseStep, sent by constant name as the "mode" parameter, e.g. "creditCard".
         */
        googlePay, creditCard, coupon
    }

    public void logPurchaseTicket(String ticketType, int pax, PaymentMethod method, PurchaseStep step) {
        Bundle bundle=new Bundle();
        bundle.putString("ticketType", ticketType);
        bundle.putInt("quantity", pax);
        bundle.putString("mode", method.toString());
        bundle.putString("type", step.toString());
        analytics.logEvent("PurchaseTicket", bundle);
    }

    public void logSelectContent(String tabName, String from) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, tabName);
        bundle.putString("source", from);
        // Uses Firebase's standard select_content event and item name key, plus a custom "source"
        // key holding from.
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logStopSelected(String codiceFermata) {
        Bundle bundle=new Bundle();
        bundle.putString("code", codiceFermata);
        analytics.logEvent("Stop_selected", bundle);
    }

    public void setSubscriptionProperty(String name, boolean subscribed) {
        // The property is named by the caller's name argument and takes only "subscribed" or
        // "unsubscribed"; AppUtils passes the topic as the name.
        analytics.setUserProperty(name, subscribed?"subscribed":"unsubscribed");
    }
    //endregion
}
