/*
 * Check request that sends a card number with a transaction code, currency and amount. Only the
 * last three are signed, at priorities 2 to 4, and unlike the payment requests no expiry or CVV is
 * sent.
 */
package it.evroza.xpay.Models.WebApi.Requests.Varie;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiVerificaDCCRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;

    /**
     * Sent to the gateway but kept out of the MAC.
     */
    @SerializedName("pan")
    private String pan;

    @MacParameter(priority = 3)
    @SerializedName("divisa")
    private int currency;

    @MacParameter(priority = 4)
    @SerializedName("importo")
    private long amount;

    public ApiVerificaDCCRequest(String alias, String codTrans, String pan, int currency, long amount) {
        super(alias);
        this.codTrans = codTrans;
        this.pan = pan;
        this.currency = currency;
        this.amount = amount;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public int getCurrency() {
        return currency;
    }

    public long getAmount() {
        return amount;
    }
}
