/*
 * Holds what a Google Pay payment needs. It passes key, order, currency and amount in cents to
 * ApiGooglePayRequest. It adds secret key, terminal, merchant name, country, optional billing and
 * shipping parameters, environment and timeout. The presenter reads the package-private getters to
 * build the Google Pay JSON and the server call.
 */
package it.evroza.xpay.GooglePay;

import it.evroza.xpay.Models.WebApi.Requests.GooglePay.ApiGooglePayRequest;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;

import org.json.JSONObject;

public final class GooglePayRequest extends ApiGooglePayRequest {
    private JSONObject billingParameters;
    private String country;
    private String merchantName;
    private String secretKey;
    private JSONObject shippingParameters;
    private String terminalId;
    /**
     * Defaults to production, but this initializer leaves APIUrls.BASE_DOMAIN untouched; only
     * setEnvironment writes it.
     */
    private EnvironmentUtils.Environment selectedEnvironment = EnvironmentUtils.Environment.PROD;
    /**
     * Used as the timeout of the server call in payByGoogle unless setTimeout changes it.
     */
    private int timeout = 30000;

    public GooglePayRequest(String apiKey, String secretKey, String terminalId, String orderId, String country, long amount, String merchantName, String currency) {
        super(apiKey, orderId, currency, amount);
        this.secretKey = secretKey;
        this.merchantName = merchantName;
        this.terminalId = terminalId;
        this.country = country;
    }

    JSONObject getBillingParameters() {
        return this.billingParameters;
    }

    String getCountry() {
        return this.country;
    }

    String getMerchantName() {
        return this.merchantName;
    }

    String getSecretKey() {
        return this.secretKey;
    }

    public EnvironmentUtils.Environment getSelectedEnvironment() {
        return this.selectedEnvironment;
    }

    JSONObject getShippingParameters() {
        return this.shippingParameters;
    }

    String getTerminalId() {
        return this.terminalId;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Leaving this null, the default, means the Google Pay request asks for no billing address.
     */
    public void setBillingParameters(JSONObject billingParameters) {
        this.billingParameters = billingParameters;
    }

    /**
     * Besides the field, this rewrites the static APIUrls.BASE_DOMAIN shared by every request, so
     * the last call wins across instances. INTEG and TEST point at the same domain. A null value
     * throws NullPointerException at the switch after the field is already set.
     */
    public void setEnvironment(EnvironmentUtils.Environment selectedEnvironment) {
        this.selectedEnvironment = selectedEnvironment;
        switch (selectedEnvironment) {
            case PROD:
                APIUrls.BASE_DOMAIN = "https://ecommerce.nexi.it";
                break;
            case INTEG:
                APIUrls.BASE_DOMAIN = "https://int-ecommerce.nexi.it";
                break;
            case TEST:
                APIUrls.BASE_DOMAIN = "https://int-ecommerce.nexi.it";
                break;
            case COLL:
                APIUrls.BASE_DOMAIN = "https://coll-ecommerce.nexi.it";
                break;
        }
    }

    public void setShippingParameters(JSONObject shippingParameters) {
        this.shippingParameters = shippingParameters;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
