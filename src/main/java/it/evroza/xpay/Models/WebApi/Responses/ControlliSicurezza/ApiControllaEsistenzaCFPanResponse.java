/*
 * Answer holding a presente flag; it is unsigned and stays false if the JSON omits it.
 */
package it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiControllaEsistenzaCFPanResponse extends ApiBaseResponse {

    @SerializedName("presente")
    private boolean present;

    public boolean isPresent() {
        return present;
    }
}
