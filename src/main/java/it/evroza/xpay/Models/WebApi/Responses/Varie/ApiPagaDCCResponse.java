/*
 * Holds the result of a DCC payment. Gson copies nine JSON keys, from codiceAutorizzazione to ora,
 * into private string fields, and the getters hand them back unchanged, or null where a key was
 * absent. Unlike the recurring-payment responses, it maps no tipoTransazione key.
 */
package it.evroza.xpay.Models.WebApi.Responses.Varie;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPagaDCCResponse extends ApiBaseResponse {

    @SerializedName("codiceAutorizzazione")
    private String authCode;

    @SerializedName("brand")
    private String brand;

    @SerializedName("codiceConvenzione")
    private String convCode;

    @SerializedName("nazione")
    private String country;

    @SerializedName("data")
    private String date;

    @SerializedName("ppo")
    private String ppo;

    @SerializedName("tipoProdotto")
    private String productType;

    @SerializedName("regione")
    private String region;

    @SerializedName("ora")
    private String time;

    /**
     * Only the base fields are set here; the nine payment fields are left null for Gson to fill.
     */
    public ApiPagaDCCResponse(String requestId, String resultCode, String resultMessage, String timeStamp) {
        super(requestId, resultCode, resultMessage, timeStamp);
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getBrand() {
        return brand;
    }

    public String getConvCode() {
        return convCode;
    }

    public String getCountry() {
        return country;
    }

    public String getDate() {
        return date;
    }

    public String getPpo() {
        return ppo;
    }

    public String getProductType() {
        return productType;
    }

    public String getRegion() {
        return region;
    }

    public String getTime() {
        return time;
    }
}
