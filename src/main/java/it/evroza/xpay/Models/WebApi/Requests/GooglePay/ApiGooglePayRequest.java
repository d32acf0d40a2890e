/*
 * Carries a Google Pay payment to the gateway. Transaction code, currency and amount are signed at
 * priorities 2 to 4. The wallet's PaymentData, turned into JSON by setGooglePayPayload, travels
 * unsigned as googlePayJson. The copy constructor rebuilds a request from the alias, those three
 * fields and the extra keys.
 */
package it.evroza.xpay.Models.WebApi.Requests.GooglePay;

import com.google.android.gms.wallet.PaymentData;
import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.util.Map;

public class ApiGooglePayRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;

    @MacParameter(priority = 3)
    @SerializedName("divisa")
    private String currency;

    @MacParameter(priority = 4)
    @SerializedName("importo")
    private long amount;

    /**
     * Stays null until setGooglePayPayload is called. The copy constructor does not carry it over,
     * so the payload must be set on the copy.
     */
    @SerializedName("googlePayJson")
    private String googlePayPayload;

    public ApiGooglePayRequest(String alias, String codTrans, String currency, long amount) {
        super(alias);
        this.codTrans = codTrans;
        this.currency = currency;
        this.amount = amount;
    }

    /**
     * A copy with this class's fields only, so that a subclass's own fields (a GooglePayRequest's
     * secret key) are not sent.
     */
    public ApiGooglePayRequest(ApiGooglePayRequest request) {
        this(request.getAlias(), request.codTrans, request.currency, request.amount);
        // Extra keys are re-added one at a time, so they survive the copy along with the alias and
        // the signed fields.
        for (Map.Entry<String, String> entry : request.getExtraKeys().entrySet()) {
            addExtraKey(entry.getKey(), entry.getValue());
        }
    }

    public void setGooglePayPayload(PaymentData paymentData) {
        this.googlePayPayload = paymentData.toJson();
    }

    public long getAmount() {
        return amount;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public String getCurrency() {
        return currency;
    }
}
