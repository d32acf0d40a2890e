/*
 * Synchronous card payment request: transaction code, currency and amount are signed in priority
 * order 2, 3, 4, even though the card fields are declared between them. The number, expiry and CVV
 * go to the gateway outside the MAC.
 */
package it.evroza.xpay.Models.WebApi.Requests.PagamentiSincroni;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiPagaSSLRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;

    @SerializedName("pan")
    private String pan;

    @SerializedName("scadenza")
    private String expiry;

    @SerializedName("cvv")
    private String cvv;

    @MacParameter(priority = 3)
    @SerializedName("divisa")
    private int currency;

    @MacParameter(priority = 4)
    @SerializedName("importo")
    private long amount;

    /**
     * Values are stored without checks, so card format and amount range are left to the caller.
     */
    public ApiPagaSSLRequest(String alias, String codTrans, String pan, String expiry, String cvv, int currency, long amount) {
        super(alias);
        this.codTrans = codTrans;
        this.pan = pan;
        this.expiry = expiry;
        this.cvv = cvv;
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
