/*
 * Pairs a View, the Activity holding the payment sheet, with a Presenter that checks whether
 * Google Pay is available, starts a payment and receives the Activity's result.
 */
package it.evroza.xpay.GooglePay;

import android.content.Context;
import android.content.Intent;

import it.evroza.xpay.CallBacks.GooglePayCallback;
import it.evroza.xpay.Utils.EnvironmentUtils;

import org.json.JSONObject;

public interface IGooglePayContract {

    /**
     * The Activity that shows the payment sheet and hands its result to the presenter.
     */
    interface View {
    }

    interface Presenter {
        /**
         * The answer is not returned but delivered through
         * IGooglePayListener.onGooglePayAvailable.
         */
        void checkGooglePayAvailability(EnvironmentUtils.Environment environment, JSONObject billingParameters, IGooglePayListener googlePayListener);

        /**
         * The View forwards its own onActivityResult here with the same three values.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void payWithGoogle(Context context, GooglePayRequest apiGooglePayRequest, GooglePayCallback googlePayCallback);
    }
}
