package it.evroza.xpay.Models.WebApi.Responses.Ricorrenze;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

/**
 * Every field is filled by Gson from the key in its SerializedName. None has a setter, and none is
 * marked as a MAC parameter.
 */
public class ApiPagamentoRicorrente3DSResponse extends ApiBaseResponse {
    /**
     * Contiene il codice di autorizzazione generato dalla transazione
     */
    @SerializedName("codiceAutorizzazione")
    private String authCode;

    /**
     * Contiene indicazioni sul brand di pagamento
     */
    @SerializedName("brand")
    private String brand;

    /**
     * Contiene il codice relativo all’esercente
     */
    @SerializedName("codiceConvenzione")
    private String convCode;

    /**
     * Contiene indicazioni sulla nazione di emissione della carta
     */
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
     * Contiene indicazioni sul tipo di carta emessa
     */
    @SerializedName("tipoProdotto")
    private String productType;

    /**
     * Contiene indicazioni sulla regione di emissione della carta
     */
    @SerializedName("regione")
    private String region;

    /**
     * Ora di addebito, nel formato hhmmss.
     */
    @SerializedName("ora")
    private String time;

    /**
     * Contiene la definizione di transazione utilizzata
     */
    @SerializedName("tipoTransazione")
    private String transactionType;

    /**
     * Sets only requestId, resultCode, resultMessage and timeStamp. authCode, brand and the other
     * fields of this class stay null unless Gson populates the object.
     */
    public ApiPagamentoRicorrente3DSResponse(String requestId, String resultCode, String resultMessage, String timeStamp) {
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

    /**
     * Returned exactly as received. To get the charge moment, combine it with getTime (hhmmss);
     * nothing here validates either format.
     */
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
