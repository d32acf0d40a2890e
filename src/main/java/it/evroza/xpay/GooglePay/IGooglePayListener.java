/*
 * Receives the yes-or-no result of the presenter's availability check.
 */
package it.evroza.xpay.GooglePay;

public interface IGooglePayListener {
    void onGooglePayAvailable(boolean available);
}
