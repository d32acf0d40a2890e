/*
 * Holds a nonce reply shaped like the other nonce responses here: an HTML string from the API and
 * the nonce, alongside the status, error and operation values given to the base class.
 */
package it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiCreaNoncePrimoPagamento3DSResponse extends ApiBaseResponse {
    //region members
    @SerializedName("html")
    private String htmlFromApi;
    
    /**
     * Marked as a MAC parameter at priority 3 and skipped when null; the html field has no such
     * mark.
     */
    @MacParameter(priority = 3, skipIfNull = true)
    @SerializedName("xpayNonce")
    private String nonce;

    //endregion

    //region constructor
    public ApiCreaNoncePrimoPagamento3DSResponse(String statusCode, String errorCode, String errorMessage,
                                                 String nonce, String operationId) {
        super(statusCode, errorCode, errorMessage, operationId);

        this.nonce = nonce;
    }
    //endregion

    //region properties
    public String getHtmlFromApi() { return htmlFromApi; }

    public String getNonce() { return nonce; }
    //endregion
}
