/*
 * Writes info and error lines to the Android log under a single tag; a null message is logged as
 * "null".
 */
package it.evroza.xpay.Utils;

import android.util.Log;

public class XPayLogger {
    private static final String TAG = "PaymentSDK";

    public static void logInfo(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
