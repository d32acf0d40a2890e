/*
 * Builds the query string for the gateway's payment page from an alias, a transaction code, a
 * currency and an amount. getPostUrl asks the base class for the MAC, which covers codTrans,
 * currency and amount in priority order 1 to 3. It then hands the MAC, the fields and the extra
 * keys to the static postData, so the same string can also be rebuilt from loose values without an
 * instance.
 */
package it.evroza.xpay.Models.WebApi.Requests.FrontOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiFrontOfficeQPRequest extends ApiFrontOfficeBaseRequest {

    @MacParameter(priority = 1)
    @SerializedName("codTrans")
    private String codTrans;

    @MacParameter(priority = 2)
    @SerializedName("divisa")
    private String currency;

    @MacParameter(priority = 3)
    @SerializedName("importo")
    private long amount;

    public ApiFrontOfficeQPRequest(String alias, String codTrans, String currency, long amount) {
        super(alias);
        this.codTrans = codTrans;
        this.currency = currency;
        this.amount = amount;
    }

    /**
     * The payment page's query string, as ActivityFrontOfficeQP rebuilds it from its extras.
     */
    public static String postData(String alias, String codTrans, String currency, long amount, String mac, Map<String, String> extraKeys) {
        // A LinkedHashMap keeps insertion order, so the query lists alias, importo, divisa,
        // codTrans, url, url_back and mac in that order, before any extra keys; a null mac is
        // dropped by toQuery rather than sent empty.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("alias", alias);
        params.put("importo", amount);
        params.put("divisa", currency);
        params.put("codTrans", codTrans);
        params.put("url", APIUrls.SDK_RESPONSE_URL);
        // The cancel address is the response URL with "annulment" appended, so a cancelled page
        // returns to a different address from a completed one.
        params.put("url_back", APIUrls.SDK_RESPONSE_URL + "annulment");
        params.put("mac", mac);
        return toQuery(params, extraKeys);
    }

    @Override
    public String getPostUrl() {
        // getMac runs on every call, so the MAC always matches the fields as they are now.
        return postData(getAlias(), codTrans, currency, amount, getMac(), getExtraKeys());
    }

    public long getAmount() {
        return amount;
    }

    @Override
    public String getCodTrans() {
        return codTrans;
    }

    public String getCurrency() {
        return currency;
    }
}
