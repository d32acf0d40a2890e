package it.evroza.xpay.Models.WebApi.Responses.Ricorrenze;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

/**
 * Only nonce is part of the MAC, at priority 3, and it is left out when null. htmlFromApi has no
 * MacParameter, so the HTML is carried outside the MAC.
 */
public class ApiCreaNoncePagamentoRicorrente3DSResponse extends ApiBaseResponse {
    /**
     * Contiene una stringa html che permette, se stampato tale e quale in una WebView, di
     * visualizzare la pagina per la richiesta all'utente di inserimento del codice 3DS.
     */
    @SerializedName("html")
    private String htmlFromApi;
    /**
     * Il codice da utilizzare all’interno della successiva API xpay
     * “Pagamento Ricorrente con nonce” per completare il pagamento.
     */
    @MacParameter(priority = 3, skipIfNull = true)
    @SerializedName("xpayNonce")
    private String nonce;

    /**
     * htmlFromApi has no setter, so only Gson deserialization fills it. An instance built with
     * this constructor returns null from getHtmlFromApi.
     */
    public ApiCreaNoncePagamentoRicorrente3DSResponse(String requestId, String resultCode, String resultMessage, String nonce, String timeStamp) {
        super(requestId, resultCode, resultMessage, timeStamp);
        this.nonce = nonce;
    }

    public String getHtmlFromApi() {
        return htmlFromApi;
    }

    public String getNonce() {
        return nonce;
    }
}
