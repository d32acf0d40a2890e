/*
 * ApiPayMailRequest is the request body carrying a transaction code, an amount, a timeout and a
 * redirect URL.
 */
package it.evroza.xpay.Models.WebApi.Requests.BackOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiPayMailRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;

    /**
     * The amount is a long here, while the other request classes use int.
     */
    @MacParameter(priority = 3)
    @SerializedName("importo")
    private long amount;

    @SerializedName("timeout")
    private int timeout;

    @SerializedName("url")
    private String redirectUrl;

    public ApiPayMailRequest(String alias, String codTrans, long amount, int timeout, String redirectURL) {
        super(alias);

        this.codTrans = codTrans;
        this.amount = amount;
        this.timeout = timeout;
        this.redirectUrl = redirectURL;
    }

    public long getAmount() {
        return amount;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public int getTimeout() {
        return timeout;
    }
}
