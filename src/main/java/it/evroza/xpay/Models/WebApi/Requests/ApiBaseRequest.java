/*
 * ApiBaseRequest is the shared base of the request bodies. It fills in the alias, a fixed client
 * type, a millisecond timestamp and an empty extra-key map. Only alias and timeStamp are marked as
 * MAC parameters here. The mac field is filled afterwards through setMac.
 */
package it.evroza.xpay.Models.WebApi.Requests;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.util.HashMap;

public abstract class ApiBaseRequest {
    private static final String TAG = "XpaySDK";
    
    /**
     * Serialized as apiKey, with MAC priority 1, the lowest value among the shown classes.
     */
    @MacParameter(priority = 1)
    @SerializedName("apiKey")
    private String alias;

    /**
     * Its MAC priority of 100000 is far above the 1 to 4 used by the other MAC fields.
     */
    @MacParameter(priority = 100000)
    @SerializedName("timeStamp")
    private String timeStamp;

    @SerializedName("clientType")
    private String clientType;

    @SerializedName("mac")
    private String mac;

    @SerializedName("parametriAggiuntivi")
    private HashMap<String,String> extraKeys;

    protected ApiBaseRequest(String alias) {
        this.alias = alias;
        this.clientType = "73c666ab-4146-3bdb-bad6-4f555fafd5fc";
        // The timestamp is taken when the object is built. A MAC computed later still covers this
        // value.
        this.timeStamp = String.valueOf(System.currentTimeMillis());
        this.extraKeys = new HashMap<>();
    }

    public void addExtraKey(String key, String value){
        extraKeys.put(key, value);
    }

    public String getAlias() {
        return alias;
    }

    public HashMap<String, String> getExtraKeys() {
        return extraKeys;
    }

    public String getMac() {
        return mac;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
