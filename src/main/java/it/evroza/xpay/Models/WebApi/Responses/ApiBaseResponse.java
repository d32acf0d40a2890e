/*
 * Base for gateway answers read from JSON. The outcome, operation id, timestamp, MAC and an
 * optional error object are filled from their JSON keys, and isSuccess compares the outcome with
 * OK.
 */
package it.evroza.xpay.Models.WebApi.Responses;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

/**
 * Fields every gateway answer carries. The MAC covers esito, idOperazione, the subclass's own
 * MAC fields and timeStamp, in that order.
 */
public abstract class ApiBaseResponse {

    public static final String OK = "OK";

    @MacParameter(priority = 1)
    @SerializedName("esito")
    private String result;

    @MacParameter(priority = 2)
    @SerializedName("idOperazione")
    private String operationId;

    /**
     * Priority 100000 puts the timestamp after every subclass MAC field, as long as their
     * priorities stay below it.
     */
    @MacParameter(priority = 100000)
    @SerializedName("timeStamp")
    private String timeStamp;

    @SerializedName("mac")
    private String mac;

    /**
     * Not marked for the MAC, so the error object is not covered by the signature.
     */
    @SerializedName("errore")
    private Error error;

    protected ApiBaseResponse() {
    }

    protected ApiBaseResponse(String result, String operationId, String timeStamp, String mac) {
        this.result = result;
        this.operationId = operationId;
        this.timeStamp = timeStamp;
        this.mac = mac;
    }

    public String getResult() {
        return result;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getMac() {
        return mac;
    }

    public Error getError() {
        return error;
    }

    /**
     * A case-sensitive, null-safe check: a missing esito or "ko" both give false.
     */
    public boolean isSuccess() {
        return OK.equals(result);
    }
}
