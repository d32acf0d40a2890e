package it.evroza.xpay.Utils.Exceptions;

/**
 * The MAC can't be computed (no XPay instance or no secret key).
 */
public class MacException extends Exception {
    public MacException(String message) {
        super(message);
    }
}
