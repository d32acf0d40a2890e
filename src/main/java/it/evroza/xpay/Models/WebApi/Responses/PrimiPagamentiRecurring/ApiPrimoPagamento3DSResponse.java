/*
 * Maps a payment reply's JSON into authorization code, brand, convention code, country, date,
 * time, ppo, product type, region and transaction type, on top of the status, error and operation
 * values passed to the base class. Only those base values are set by the constructor; the other
 * fields are filled from their annotated keys when Gson reads the reply. Every field declared here
 * is kept as an unconverted string.
 */
package it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPrimoPagamento3DSResponse extends ApiBaseResponse {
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
    public ApiPrimoPagamento3DSResponse(String statusCode, String errorCode, String errorMessage, String operationId) {
        super(statusCode, errorCode, errorMessage, operationId);
    }
    //endregion

    //region properties
    public String getAuthCode() { return authCode; }

    public String getBrand() { return brand; }

    public String getConvCode() { return convCode; }

    public String getCountry() { return country; }

    /**
     * Unlike the Google Pay and MPI replies, the date is handed back as the raw string, not
     * parsed.
     */
    public String getDate() { return date; }

    public String getPpo() { return ppo; }

    public String getProductType() { return productType; }

    public String getRegion() { return region; }

    public String getTime() { return time; }

    public String getTransactionType() { return transactionType; }
    //endregion
}
