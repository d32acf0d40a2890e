/*
 * ApiStornaRequest is the request body with a transaction code, currency and amount. These MAC
 * fields use priorities 2, 3 and 4 on top of the base fields.
 */
package it.evroza.xpay.Models.WebApi.Requests.BackOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiStornaRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;

    @MacParameter(priority = 3)
    @SerializedName("divisa")
    private int currency;

    @MacParameter(priority = 4)
    @SerializedName("importo")
    private int amount;

    /**
     * The constructor takes currency before amount, unlike ApiContabilizzaRequest, so callers must
     * match the order for each class.
     */
    public ApiStornaRequest(String alias, String codTrans, int currency, int amount) {
        super(alias);
        this.codTrans = codTrans;
        this.currency = currency;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public int getCurrency() {
        return currency;
    }
}
