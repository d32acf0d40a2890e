/*
 * Holds a terminal payment page request and turns it into the page's query string. Only the four
 * fields marked with MacParameter (terminal, transaction, currency, amount) feed the MAC from the
 * base class's getMac; the other eight are sent but not signed. getPostUrl packs all twelve fields
 * plus the MAC into an array in the order of POST_KEYS. The static postData then pairs that array
 * with the keys by index.
 */
package it.evroza.xpay.Models.WebApi.Requests.FrontOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A terminal payment page: its parameters go by the names of POST_KEYS, which are also the extras
 * that FrontOffice hands to ActivityFrontOfficeXP.
 */
public class ApiFrontOfficeXPRequest extends ApiFrontOfficeBaseRequest {

    /**
     * Thirteen keys, read by index in postData: a values array shorter than this throws
     * ArrayIndexOutOfBoundsException. Adding a key here means adding its value at the same
     * position in getPostUrl's array.
     */
    public static final String[] POST_KEYS = {"TERMINAL_ID", "TRANSACTION_ID", "CURRENCY", "AMOUNT", "ACTION_CODE",
            "LANGUAGE", "NOTIFICATION_URL", "VERSION_CODE", "EMAIL", "CO_PLATFORM", "ORDER_DESC", "MESSAGE_TYPE", "MAC"};

    @MacParameter(priority = 1)
    @SerializedName("TERMINAL_ID")
    private String terminalId;

    @MacParameter(priority = 2)
    @SerializedName("TRANSACTION_ID")
    private String transId;

    @MacParameter(priority = 3)
    @SerializedName("CURRENCY")
    private String currency;

    @MacParameter(priority = 4)
    @SerializedName("AMOUNT")
    private long amount;

    /**
     * These eight fields carry no MacParameter, so they reach the query but not the MAC.
     */
    private String actionCode;
    private String language;
    private String notificationUrl;
    private String versCode;
    private String email;
    private String coPlatform;
    private String orderDesc;
    private String msgType;

    public ApiFrontOfficeXPRequest(String terminalId, String transId, String currency, long amount, String actionCode,
                                   String language, String notificationUrl, String versCode, String email,
                                   String coPlatform, String orderDesc, String msgType) {
        // The terminal id doubles as the alias held by the base class.
        super(terminalId);
        this.terminalId = terminalId;
        this.transId = transId;
        this.currency = currency;
        this.amount = amount;
        this.actionCode = actionCode;
        this.language = language;
        this.notificationUrl = notificationUrl;
        this.versCode = versCode;
        this.email = email;
        this.coPlatform = coPlatform;
        this.orderDesc = orderDesc;
        this.msgType = msgType;
    }

    /**
     * The payment page's query string: values in the order of POST_KEYS, then the return addresses
     * and the extra keys.
     */
    public static String postData(Object[] values, Map<String, String> extraKeys) {
        Map<String, Object> params = new LinkedHashMap<>();
        // Entries past the thirteenth in values are ignored. For example, values[3] = 1000 gives
        // AMOUNT=1000, and a null entry such as a missing email is left out by toQuery.
        for (int i = 0; i < POST_KEYS.length; i++) {
            params.put(POST_KEYS[i], values[i]);
        }
        // The return keys are upper case here, unlike the QP page's url and url_back, and they
        // follow MAC in the query.
        params.put("URL", APIUrls.SDK_RESPONSE_URL);
        params.put("URL_BACK", APIUrls.SDK_RESPONSE_URL + "annulment");
        return toQuery(params, extraKeys);
    }

    @Override
    public String getPostUrl() {
        // The order must match POST_KEYS exactly; getMac comes last so it lands under the MAC key.
        return postData(new Object[]{terminalId, transId, currency, amount, actionCode, language, notificationUrl,
                versCode, email, coPlatform, orderDesc, msgType, getMac()}, getExtraKeys());
    }

    @Override
    public String getCodTrans() {
        // The transaction id is what the front-office base class exposes as the transaction code.
        return transId;
    }

    public String getActionCode() { return actionCode; }

    public long getAmount() { return amount; }

    public String getCoPlatform() { return coPlatform; }

    public String getCurrency() { return currency; }

    public String getEmail() { return email; }

    public String getLanguage() { return language; }

    public String getMsgType() { return msgType; }

    public String getNotificationUrl() { return notificationUrl; }

    public String getOrderDesc() { return orderDesc; }

    public String getTerminalId() { return terminalId; }

    public String getTransId() { return transId; }

    public String getVersCode() { return versCode; }
}
