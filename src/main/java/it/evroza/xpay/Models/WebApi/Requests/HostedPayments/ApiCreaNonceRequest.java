/*
 * Asks the gateway for a nonce in exchange for a card's number, expiry and CVV. The transaction
 * code, currency and amount are signed at priorities 2 to 4, while the card data and the response
 * address go out unsigned.
 */
package it.evroza.xpay.Models.WebApi.Requests.HostedPayments;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

/**
 * Asks a nonce for a card. The 3-D Secure page, when the gateway wants one, redirects to
 * urlRisposta with the outcome.
 */
public class ApiCreaNonceRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;

    @MacParameter(priority = 3)
    @SerializedName("divisa")
    private int currency;

    /**
     * Amount and currency are int here, unlike the long amount of the synchronous payment
     * requests.
     */
    @MacParameter(priority = 4)
    @SerializedName("importo")
    private int amount;

    @SerializedName("pan")
    private String pan;

    @SerializedName("scadenza")
    private String expiry;

    @SerializedName("cvv")
    private String cvv;

    /**
     * Fixed to the SDK's response URL for every instance; no constructor argument changes it.
     */
    @SerializedName("urlRisposta")
    private String responseUrl = APIUrls.SDK_RESPONSE_URL;

    public ApiCreaNonceRequest(String alias, Card card, int amount, int currency, String codTrans) {
        super(alias);
        this.codTrans = codTrans;
        this.amount = amount;
        this.currency = currency;
        // The card's values are read once, here; a null card throws NullPointerException.
        this.pan = card.getPan();
        this.expiry = card.getExpiry();
        this.cvv = card.getCvc();
    }

    public int getAmount() {
        return amount;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public int getCurrency() {
        return currency;
    }
}
