/*
 * Holds a nonce reply: an HTML string from the API and the nonce itself, next to the status, error
 * and operation values passed to the base class.
 */
package it.evroza.xpay.Models.WebApi.Responses.HostedPayments;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiCreaNonceResponse extends ApiBaseResponse {
    //region members
    @SerializedName("html")
    private String htmlFromApi;
    
    /**
     * This is the only field here marked as a MAC parameter, at priority 3 and skipped when null;
     * the html field carries no such mark.
     */
    @MacParameter(priority = 3, skipIfNull = true)
    @SerializedName("xpayNonce")
    private String nonce;
    //endregion

    //region constructor
    public ApiCreaNonceResponse(String statusCode, String errorCode, String errorMessage,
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
