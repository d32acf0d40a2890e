/*
 * Request tying a contract number to a group code and a tax code. The three go out as
 * numeroContratto, codiceGruppo and codiceFiscale and enter the MAC in that order, at priorities
 * 2, 3 and 4.
 */
package it.evroza.xpay.Models.WebApi.Requests.GestioneContratti;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiContrattoDaPOSFisicoRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("numeroContratto")
    private String nContract;

    @MacParameter(priority = 3)
    @SerializedName("codiceGruppo")
    private String groupCode;

    @MacParameter(priority = 4)
    @SerializedName("codiceFiscale")
    private String taxCode;

    /**
     * None of the three values is checked here; they are stored exactly as given.
     */
    public ApiContrattoDaPOSFisicoRequest(String alias, String nContract, String groupCode, String taxCode) {
        super(alias);
        this.nContract = nContract;
        this.groupCode = groupCode;
        this.taxCode = taxCode;
    }

    public String getNContract() {
        return nContract;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getTaxCode() {
        return taxCode;
    }
}
