/*
 * Holds a nonce reply with an HTML string and the nonce, plus the status, error and operation
 * values forwarded to the base class.
 */
package it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiCreaNonceVerificaCartaResponse extends ApiBaseResponse {
    //region members
    @SerializedName("html")
    private String htmlFromApi;
    
    @MacParameter(priority = 3, skipIfNull = true)
    @SerializedName("xpayNonce")
    private String nonce;
    //endregion

    //region constructor
    public ApiCreaNonceVerificaCartaResponse(String statusCode, String errorCode, String errorMessage,
                                             String nonce, String operationId) {
        super(statusCode, errorCode, errorMessage, operationId);

        // Only the nonce comes from the constructor; htmlFromApi stays null unless Gson sets it
        // from the html key.
        this.nonce = nonce;
    }
    //endregion

    //region properties
    public String getHtmlFromApi() { return htmlFromApi; }

    public String getNonce() { return nonce; }
    //endregion
}
