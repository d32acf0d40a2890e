/*
 * Holds the outcome the payment page returns. Transaction code, esito, amount and currency are the
 * signed fields, at priorities 1 to 4, and mac is the value they are checked against. Any other
 * returned parameters ride along in extraParameters. The constructor fills everything except the
 * error, which only setError sets, and invalidateResponse can later force the outcome to KO.
 */
package it.evroza.xpay.Models.WebApi.Responses.FrontOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.util.HashMap;

/**
 * The result that the payment page hands back on its return address, under the same names.
 */
public class ApiFrontOfficeBaseResponse {

    @MacParameter(priority = 1)
    @SerializedName("codTrans")
    private String codTrans;

    @MacParameter(priority = 2)
    @SerializedName("esito")
    private String result;

    @MacParameter(priority = 3)
    @SerializedName("importo")
    private long amount;

    @MacParameter(priority = 4)
    @SerializedName("divisa")
    private String currency;

    @SerializedName("mac")
    private String mac;

    /**
     * Left null by the constructor, so it stays null unless setError is called.
     */
    private Error error;

    /**
     * The map is kept by reference, not copied, so changes the caller makes to it show through
     * getExtraParameters.
     */
    private HashMap<String, String> extraParameters;

    public ApiFrontOfficeBaseResponse(String codTrans, String result, long amount, String currency, String mac,
                                      HashMap<String, String> extraParameters) {
        this.codTrans = codTrans;
        this.result = result;
        this.amount = amount;
        this.currency = currency;
        this.mac = mac;
        this.extraParameters = extraParameters;
    }

    /**
     * Marks a result whose MAC did not match as failed, so that it is not taken for a payment.
     */
    public void invalidateResponse() {
        // Only the outcome changes; amount, codTrans and mac keep the values that were received.
        result = "KO";
    }

    public long getAmount() {
        return amount;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public String getCurrency() {
        return currency;
    }

    public Error getError() {
        return error;
    }

    public HashMap<String, String> getExtraParameters() {
        return extraParameters;
    }

    public String getMac() {
        return mac;
    }

    public String getResult() {
        return result;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
