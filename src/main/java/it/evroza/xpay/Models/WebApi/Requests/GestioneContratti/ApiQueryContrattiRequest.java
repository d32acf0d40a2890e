/*
 * Request listing contracts by tax code, sent as codiceFiscale and signed at priority 2, the only
 * field this class adds to the MAC.
 */
package it.evroza.xpay.Models.WebApi.Requests.GestioneContratti;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiQueryContrattiRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceFiscale")
    private String taxCode;

    public ApiQueryContrattiRequest(String alias, String taxCode) {
        super(alias);
        this.taxCode = taxCode;
    }

    public String getTaxCode() {
        return taxCode;
    }
}
