package it.evroza.xpay.Models.WebApi.Requests.FrontOffice;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A payment made on the gateway's own page. The page's parameters go in its query string
 * (getPostUrl); the page sends the buyer back to APIUrls.SDK_RESPONSE_URL, where the SDK's web
 * view reads the result.
 */
public abstract class ApiFrontOfficeBaseRequest extends ApiBaseRequest {

    protected ApiFrontOfficeBaseRequest(String alias) {
        super(alias);
    }

    public abstract String getCodTrans();

    public abstract String getPostUrl();

    /**
     * The page's MAC, over the subclass's own MAC fields, with the key that XPay holds.
     */
    @Override
    public String getMac() {
        try {
            return XPay.macConfig.getParametricMAC(this);
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
            return null;
        }
    }

    /**
     * The URL-encoded "key=value&..." of params and then extraKeys; null values are left out.
     */
    public static String toQuery(Map<String, ?> params, Map<String, String> extraKeys) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map<String, ?> map : new Map[]{params, extraKeys}) {
                if (map == null) continue;
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    if (entry.getValue() == null) continue;
                    if (query.length() > 0) query.append('&');
                    query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
        }
        return query.toString();
    }
}
