/*
 * Fixed Google Pay settings: the accepted authentication methods and card networks, the wallet
 * environment chosen from the gateway environment, and the tokenization parameters that name the
 * gateway.
 */
package it.evroza.xpay.GooglePay;

import com.google.android.gms.wallet.WalletConstants;

import it.evroza.xpay.Utils.EnvironmentUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private, so only the GooglePay package reads these values.
 */
class Constants {

    /**
     * Arrays.asList returns a fixed-size list, and add or remove on it throws
     * UnsupportedOperationException.
     */
    static final List<String> SUPPORTED_METHODS = Arrays.asList("PAN_ONLY", "CRYPTOGRAM_3DS");

    static final List<String> SUPPORTED_NETWORKS = Arrays.asList("AMEX", "JCB", "MASTERCARD", "VISA");

    /**
     * Google Pay's production wallet goes with the gateway's production environment only.
     */
    static int getPaymentsEnvironment(EnvironmentUtils.Environment environment) {
        return environment == EnvironmentUtils.Environment.PROD ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST;
    }

    static Map<String, String> getPaymentGatewayTokenizationParams(String terminalId) {
        Map<String, String> params = new HashMap<>();
        params.put("gateway", "evroza");
        // The terminal id is stored unchanged as the merchant id, and HashMap accepts a null here.
        params.put("gatewayMerchantId", terminalId);
        return params;
    }
}
