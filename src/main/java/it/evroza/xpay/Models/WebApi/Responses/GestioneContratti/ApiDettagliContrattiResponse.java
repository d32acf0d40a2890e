/*
 * Extends ApiBaseResponse with a list of ContractDetails, which Gson reads from the JSON key
 * "contratti".
 */
package it.evroza.xpay.Models.WebApi.Responses.GestioneContratti;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

import java.util.List;

public class ApiDettagliContrattiResponse extends ApiBaseResponse {

    /**
     * Stays null when the answer has no "contratti" key, because Gson leaves absent fields unset.
     */
    @SerializedName("contratti")
    private List<ContractDetails> contracts;

    public List<ContractDetails> getContracts() {
        return contracts;
    }
}
