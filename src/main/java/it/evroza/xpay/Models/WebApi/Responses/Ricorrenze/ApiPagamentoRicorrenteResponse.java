/*
 * Models the response of a recurring payment. Gson maps each JSON key given in SerializedName to a
 * private string field, and the getters return those strings unchanged, or null for any key the
 * response left out. Shared outcome data such as the result code and timestamp lives in the base
 * class.
 */
package it.evroza.xpay.Models.WebApi.Responses.Ricorrenze;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPagamentoRicorrenteResponse extends ApiBaseResponse {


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

    @SerializedName("tipoTransazione")
    private String transactionType;

    /**
     * A response built by this constructor has all payment fields null; they are set only when
     * Gson deserializes JSON into the class.
     */
    public ApiPagamentoRicorrenteResponse(String requestId, String resultCode, String resultMessage, String timeStamp) {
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

    /**
     * Returns the raw ora value as received; no time parsing happens here.
     */
    public String getTime() {
        return time;
    }

    public String getTransactionType() {
        return transactionType;
    }
}
