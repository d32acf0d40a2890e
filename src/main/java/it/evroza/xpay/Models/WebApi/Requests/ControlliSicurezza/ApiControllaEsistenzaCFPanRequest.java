/*
 * Carries the alias, a tax code sent as "codiceFiscale" and a card number sent as "pan". Both are
 * MAC parameters, with the tax code at priority 2 before the card number at 3.
 */
package it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiControllaEsistenzaCFPanRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceFiscale")
    private String taxCode;

    /**
     * Priority 3 places the card number after the tax code.
     */
    @MacParameter(priority = 3)
    @SerializedName("pan")
    private String pan;

    public ApiControllaEsistenzaCFPanRequest(String alias, String taxCode, String pan) {
        super(alias);
        this.taxCode = taxCode;
        this.pan = pan;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public String getPan() {
        return pan;
    }
}
