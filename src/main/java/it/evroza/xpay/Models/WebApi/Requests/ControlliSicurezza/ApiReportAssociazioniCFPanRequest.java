/*
 * Carries the alias and a tax code, sent as "codiceFiscale". The tax code is the only MAC
 * parameter added, at priority 2.
 */
package it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiReportAssociazioniCFPanRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceFiscale")
    private String taxCode;

    public ApiReportAssociazioniCFPanRequest(String alias, String taxCode) {
        super(alias);
        this.taxCode = taxCode;
    }

    public String getTaxCode() {
        return taxCode;
    }
}
