/*
 * Answer whose report is a plain list of strings, left null when the key is absent and outside the
 * MAC.
 */
package it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

import java.util.List;

public class ApiReportAssociazioniCFPanResponse extends ApiBaseResponse {

    @SerializedName("report")
    private List<String> report;

    public List<String> getReport() {
        return report;
    }
}
