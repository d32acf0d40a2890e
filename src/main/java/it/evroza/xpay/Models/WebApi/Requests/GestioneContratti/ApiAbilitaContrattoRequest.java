/*
 * Request carrying a single contract number, sent as numeroContratto and signed at priority 2; the
 * alias is handed to the base class.
 */
package it.evroza.xpay.Models.WebApi.Requests.GestioneContratti;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiAbilitaContrattoRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("numeroContratto")
    private String nContract;

    public ApiAbilitaContrattoRequest(String alias, String nContract) {
        super(alias);
        this.nContract = nContract;
    }

    public String getNContract() {
        return nContract;
    }
}
