package it.evroza.xpay.Utils.Exceptions;

/**
 * A gateway answer without MAC that carries an error code.
 */
public class ResponseException extends Exception {
    private final String code;

    public ResponseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
