package it.evroza.xpay.Utils;

/**
 * Gateway domain of the selected environment; BaseManagement.setEnvironment and setDomain change it.
 */
public class APIUrls {
    public static String BASE_DOMAIN = "https://ecommerce.payments.example";

    /**
     * Where the gateway's pages send the user back; the web views catch it (BaseWebViewClientQP).
     */
    public static final String SDK_RESPONSE_URL = "https://sdk.xpay.it/";
}
