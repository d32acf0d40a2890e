/*
 * Answer that adds the url field from the JSON key url; the url is not part of the MAC.
 */
package it.evroza.xpay.Models.WebApi.Responses.BackOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPayMailResponse extends ApiBaseResponse {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
