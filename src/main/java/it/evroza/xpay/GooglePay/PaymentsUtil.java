/*
 * Builds the JSON bodies for Google Pay API version 2.0 and the client that sends them.
 * getIsReadyToPayRequest and getPaymentDataRequest share a base request and a card method built
 * from Constants. The payment request adds gateway tokenization for the terminal, the transaction
 * total and the merchant name. Both return null instead of throwing when a JSONException occurs,
 * and centsToString turns amounts in cents into the decimal price string sent as totalPrice.
 */
package it.evroza.xpay.GooglePay;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import it.evroza.xpay.Utils.EnvironmentUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PaymentsUtil {
    /**
     * Scale 0, so dividing any long by it ends exactly and divide needs no rounding mode.
     */
    private static final BigDecimal CENTS = new BigDecimal(100.0d);

    private PaymentsUtil() {
    }

    static PaymentsClient createPaymentsClient(Activity activity, EnvironmentUtils.Environment selectedEnvironment) {
        // Constants maps the SDK's environment onto the Wallet environment used by the client.
        return Wallet.getPaymentsClient(activity, new Wallet.WalletOptions.Builder().setEnvironment(Constants.getPaymentsEnvironment(selectedEnvironment)).build());
    }

    private static JSONArray getAllowedCardAuthMethods() {
        return new JSONArray(Constants.SUPPORTED_METHODS);
    }

    private static JSONArray getAllowedCardNetworks() {
        return new JSONArray(Constants.SUPPORTED_NETWORKS);
    }

    /**
     * The billing parameters also act as a switch. Null leaves billingAddressRequired out, and any
     * object sets it to true and is embedded as billingAddressParameters.
     */
    private static JSONObject getBaseCardPaymentMethod(JSONObject billingAddressParameters) throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");
        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", getAllowedCardAuthMethods());
        parameters.put("allowedCardNetworks", getAllowedCardNetworks());
        if (billingAddressParameters != null) {
            parameters.put("billingAddressRequired", true);
            parameters.put("billingAddressParameters", billingAddressParameters);
        }
        cardPaymentMethod.put("parameters", parameters);
        return cardPaymentMethod;
    }

    private static JSONObject getBaseRequest() throws JSONException {
        // Both requests start from API version 2.0.
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    private static JSONObject getCardPaymentMethod(String terminalId, JSONObject billingAddressParameters) throws JSONException {
        // Only the payment request gets a tokenizationSpecification; the readiness check uses the
        // bare card method.
        JSONObject cardPaymentMethod = getBaseCardPaymentMethod(billingAddressParameters);
        cardPaymentMethod.put("tokenizationSpecification", getGatewayTokenizationSpecification(terminalId));
        return cardPaymentMethod;
    }

    private static JSONObject getGatewayTokenizationSpecification(String terminalId) throws JSONException {
        JSONObject tokenizationSpecification = new JSONObject();
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        // Gateway parameters come from Constants for the given terminalId and are wrapped as a
        // JSONObject.
        tokenizationSpecification.put("parameters", new JSONObject(Constants.getPaymentGatewayTokenizationParams(terminalId)));
        return tokenizationSpecification;
    }

    public static JSONObject getIsReadyToPayRequest(JSONObject billingAddressParameters) {
        try {
            JSONObject isReadyToPayRequest = getBaseRequest();
            // The allowed methods list holds a single card payment method.
            isReadyToPayRequest.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod(billingAddressParameters)));
            return isReadyToPayRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject getMerchantInfo(String merchantName) throws JSONException {
        return new JSONObject().put("merchantName", merchantName);
    }

    static JSONObject getPaymentDataRequest(String price, String currency, String merchantName, String terminalId, JSONObject billingAddressParameters, JSONObject shippingAddressParameters) {
        try {
            JSONObject paymentDataRequest = getBaseRequest();
            paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod(terminalId, billingAddressParameters)));
            paymentDataRequest.put("transactionInfo", getTransactionInfo(price, currency));
            paymentDataRequest.put("merchantInfo", getMerchantInfo(merchantName));
            // As with billing, null shipping parameters leave shippingAddressRequired out
            // altogether.
            if (shippingAddressParameters != null) {
                paymentDataRequest.put("shippingAddressRequired", true);
                paymentDataRequest.put("shippingAddressParameters", shippingAddressParameters);
            }
            return paymentDataRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject getTransactionInfo(String price, String currency) throws JSONException {
        JSONObject transactionInfo = new JSONObject();
        transactionInfo.put("totalPrice", price);
        // The total is always final, in the request's currency. Google Pay takes the ISO 4217
        // letter code, so a numeric code such as "978" is sent as "EUR".
        transactionInfo.put("totalPriceStatus", "FINAL");
        for (Currency c : Currency.getAvailableCurrencies()) {
            // "%03d" pads the numeric code, so 36 compares as "036". A code that is already
            // letters, or matches no numeric code, passes through unchanged.
            if (String.format(Locale.ROOT, "%03d", c.getNumericCode()).equals(currency)) currency = c.getCurrencyCode();
        }
        transactionInfo.put("currencyCode", currency);
        return transactionInfo;
    }

    static String centsToString(long cents) {
        // For example, 1999 cents gives 19.99, and 100 gives 1 before setScale turns it into
        // "1.00". Dividing by 100 never leaves more than two decimals, so HALF_EVEN never actually
        // rounds.
        return new BigDecimal(cents).divide(CENTS).setScale(2, RoundingMode.HALF_EVEN).toString();
    }
}
