/*
 * Same shape as the add and remove blacklist requests: alias plus "pan", with the card number as a
 * MAC parameter at priority 2.
 */
package it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

public class ApiControllaBlackListRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("pan")
    private String pan;

    public ApiControllaBlackListRequest(String alias, String pan) {
        super(alias);
        this.pan = pan;
    }

    public String getPan() {
        return pan;
    }
}
