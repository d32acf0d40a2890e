/*
 * Extends ApiBaseResponse with a list of Contract, which Gson reads from the JSON key "contratti";
 * the list is null when that key is absent.
 */
package it.evroza.xpay.Models.WebApi.Responses.GestioneContratti;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

import java.util.List;

public class ApiQueryContrattiResponse extends ApiBaseResponse {

    @SerializedName("contratti")
    private List<Contract> contracts;

    public List<Contract> getContracts() {
        return contracts;
    }
}
