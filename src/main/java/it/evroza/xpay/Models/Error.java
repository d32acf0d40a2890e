/*
 * Gson fills code and message from the JSON keys "codice" and "messaggio". The constructor builds
 * one directly, and no setter changes either value afterwards.
 */
package it.evroza.xpay.Models;

import com.google.gson.annotations.SerializedName;

/**
 * The gateway's "errore" object: a code and a message.
 */
public class Error {

    @SerializedName("codice")
    private String code;

    @SerializedName("messaggio")
    private String message;

    public Error(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
