/*
 * Maps a payment reply's JSON carrying amount, currency, authorization and transaction codes,
 * transaction type, eci, cavv, xid and a date. These sit next to the status, error and operation
 * values passed to the base class. Amount and currency are primitives rather than strings, so Gson
 * must find numbers under those keys. The date is turned into a Date only when read.
 */
package it.evroza.xpay.Models.WebApi.Responses.PagamentiSincroni;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.Utils.XPayLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiPagaMPIResponse extends ApiBaseResponse {
    //region memebers
    @SerializedName("importo")
    private long amount;

    @SerializedName("codiceAutorizzazione")
    private String authCode;

    @SerializedName("cavv")
    private String cavv;

    @SerializedName("codiceTransazione")
    private String codTrans;

    /**
     * This is also a primitive, so it reads as 0 when the key is missing.
     */
    @SerializedName("divisa")
    private int currency;

    @SerializedName("data")
    private String date;

    @SerializedName("eci")
    private String eci;

    @SerializedName("tipoTransazione")
    private String transactionType;

    @SerializedName("xid")
    private String xid;
    //endregion

    //region constructor
    public ApiPagaMPIResponse(String statusCode, String errorCode, String errorMessage, String operationId) {
        super(statusCode, errorCode, errorMessage, operationId);
    }
    //endregion

    //region properties
    public long getAmount() { return amount; }

    public String getAuthCode() { return authCode; }

    public String getCavv() { return cavv; }

    public String getCodTrans() { return codTrans; }

    public int getCurrency() { return currency; }

    /**
     * Uses the same day/month/year and dot-separated time pattern as the Google Pay reply. It
     * returns null when the value is absent, and it logs a message and returns null when the value
     * cannot be parsed.
     */
    public Date getDate() {
        if (date != null) {
            try {
                return new SimpleDateFormat("dd/MM/yyyy HH.mm.ss").parse(date);
            } catch (ParseException pe) {
                XPayLogger.logError(pe.getMessage());
                return null;
            }
        } else
            return null;
    }

    public String getEci() { return eci; }

    public String getTransactionType() { return transactionType; }

    public String getXid() { return xid; }
    //endregion
}
