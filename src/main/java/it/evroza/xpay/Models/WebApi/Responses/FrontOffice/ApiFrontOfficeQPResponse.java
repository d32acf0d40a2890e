/*
 * Payment page result that adds alias, brand, date, time and auth code to the base fields. Date,
 * time and codAut continue the signed fields at priorities 5 to 7, after the base class's 1 to 4,
 * while alias and brand are not signed.
 */
package it.evroza.xpay.Models.WebApi.Responses.FrontOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.util.HashMap;

public class ApiFrontOfficeQPResponse extends ApiFrontOfficeBaseResponse {

    @SerializedName("alias")
    private String alias;

    @SerializedName("brand")
    private String brand;

    @MacParameter(priority = 5)
    @SerializedName("data")
    private String date;

    @MacParameter(priority = 6)
    @SerializedName("orario")
    private String time;

    @MacParameter(priority = 7)
    @SerializedName("codAut")
    private String authCode;

    public ApiFrontOfficeQPResponse(String alias, long amount, String codTrans, String currency, String brand, String mac,
                                    String result, String date, String time, String authCode,
                                    HashMap<String, String> extraParameters) {
        // This constructor takes its arguments in a different order from the base class's, so
        // codTrans, result, amount and currency are reordered when passed up.
        super(codTrans, result, amount, currency, mac, extraParameters);
        this.alias = alias;
        this.brand = brand;
        this.date = date;
        this.time = time;
        this.authCode = authCode;
    }

    public String getAlias() {
        return alias;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getBrand() {
        return brand;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
