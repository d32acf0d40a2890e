/*
 * Answer carrying a report as a list of string-to-string maps, one per row. The report is not
 * covered by the MAC and is null if the JSON lacks it.
 */
package it.evroza.xpay.Models.WebApi.Responses.BackOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

import java.util.List;
import java.util.Map;

public class ApiReportPaymailResponse extends ApiBaseResponse {

    @SerializedName("report")
    private List<Map<String, String>> report;

    public List<Map<String, String>> getReport() {
        return report;
    }
}
