/*
 * Maps a payment reply's JSON into authorization code, brand, convention code, country, date,
 * time, ppo, product type, region and transaction type, next to the status, error and operation
 * values passed to the base class. The constructor sets only those base values. Each field
 * declared here stays null until Gson fills it from its annotated key, and all are returned as raw
 * strings.
 */
package it.evroza.xpay.Models.WebApi.Responses.PagamentiSincroni;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPagaSSLResponse extends ApiBaseResponse {
    //region members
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
    //endregion

    //region constructor
    public ApiPagaSSLResponse(String statusCode, String errorCode, String errorMessage, String operationId) {
        super(statusCode, errorCode, errorMessage, operationId);
    }
    //endregion

    //region properties
    public String getAuthCode() { return authCode; }

    public String getBrand() { return brand; }

    public String getConvCode() { return convCode; }

    public String getCountry() { return country; }

    /**
     * Returned as the raw string, with no parsing into a Date.
     */
    public String getDate() { return date; }

    public String getPpo() { return ppo; }

    public String getProductType() { return productType; }

    public String getRegion() { return region; }

    public String getTime() { return time; }

    public String getTransactionType() { return transactionType; }
    //endregion
}
