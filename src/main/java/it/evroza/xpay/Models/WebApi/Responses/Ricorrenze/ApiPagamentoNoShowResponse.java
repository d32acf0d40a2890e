/*
 * Holds the outcome of a no-show charge as returned by the payment API. Gson fills each field from
 * the JSON key named in its SerializedName annotation, the base class carries the request id,
 * result code, message and timestamp, and callers read the charge details through plain getters.
 * Every value is kept as the raw string received, so formats such as date and time are not checked
 * here.
 */
package it.evroza.xpay.Models.WebApi.Responses.Ricorrenze;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPagamentoNoShowResponse extends ApiBaseResponse {

    /**
     * Contiene il codice di autorizzazione ricevuto.
     */
    @SerializedName("codiceAutorizzazione")
    private String authCode;

    @SerializedName("brand")
    private String brand;

    @SerializedName("codiceConvenzione")
    private String convCode;

    @SerializedName("nazione")
    private String country;

    /**
     * Data di addebito, nel formato YYYYMMdd.
     */
    @SerializedName("data")
    private String date;

    @SerializedName("ppo")
    private String ppo;

    /**
     * Informazione relativa al TIPO DI PRODOTTO.
     */
    @SerializedName("tipoProdotto")
    private String productType;

    @SerializedName("regione")
    private String region;

    /**
     * Ora di addebito, nel formato hhmmss.
     */
    @SerializedName("ora")
    private String time;

    @SerializedName("tipoTransazione")
    private String transactionType;

    /**
     * Only the base-class fields are set here; the charge fields stay null unless deserialization
     * fills them.
     */
    public ApiPagamentoNoShowResponse(String requestId, String resultCode, String resultMessage, String timeStamp) {
        super(requestId, resultCode, resultMessage, timeStamp);
    }

    /**
     * Returns null when the response JSON has no codiceAutorizzazione key.
     */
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

    public String getTransactionType() {
        return transactionType;
    }
}
