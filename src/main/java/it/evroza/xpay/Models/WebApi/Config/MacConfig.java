/*
 * MacConfig builds a MAC string for a request object. getParametricMAC collects MacPair keys and
 * values from the object's fields through ApiUtils. createMessage joins them with separators and
 * appends the secret key. MACpuro hashes the result and turns the digest into hex text, which is
 * then optionally Base64-encoded, URL-encoded and upper-cased. The separators, the algorithm and
 * the flags are read from the shared XPay.macConfig instance during these calls.
 */
package it.evroza.xpay.Models.WebApi.Config;

import android.util.Base64;

import it.evroza.xpay.Utils.GenericUtils;
import it.evroza.xpay.WebApi.Annotations.MacParameterBaseExclusion;
import it.evroza.xpay.WebApi.Utils.ApiUtils;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MacConfig {
    private static final String TAG = MacConfig.class.getSimpleName();

    private boolean isUppercase;
    private boolean isUrlEncode;
    private boolean isBase64Encode;
    private boolean isOnlyValues;

    /**
     * The defaults are "=" between a key and its value, no text between pairs, and the SHA1
     * digest. All four flags default to false.
     */
    private String internalSeparator = "=";
    private String externalSeparator = "";
    private String secretKey;
    private String algorithm = "SHA1";

    public MacConfig(String secretAPIKey) {
        this.secretKey = secretAPIKey;
    }

    /**
     * Each digest byte becomes exactly two lowercase hex characters, so a 20-byte SHA1 digest
     * gives 40 characters. For example, byte -1 has hex text "ffffffff", which is cut to its last
     * two characters, "ff". Byte 10 gives "a", which is padded to "0a".
     */
    private byte[] MACpuro(MessageDigest mda, String dato, String charset) throws UnsupportedEncodingException {
        byte[] datoDaCifrare = dato.getBytes(charset);
        byte[] retval = mda.digest(datoDaCifrare);

        String macstr = "";
        String tmps;
        int tmpl;

        for (byte dr : retval) {
            tmpl = Integer.toHexString(dr).length();
            if (tmpl > 2) {
                tmps = Integer.toHexString(dr).substring(tmpl - 2);
            } else if (tmpl == 2)
                tmps = Integer.toHexString(dr);
            else
                tmps = "0" + Integer.toHexString(dr);

            macstr += tmps;
        }

        // The hex text is ASCII, so the platform default charset used by getBytes gives the same
        // bytes on any platform.
        return macstr.getBytes();
    }

    /**
     * For each index the message gets the key and the internal separator (left out when
     * only-values is set), then the value (skipped if null), then the external separator. The
     * secret key comes last. With the defaults, keys apiKey and timeStamp with values A and T give
     * "apiKey=AtimeStamp=T" followed by the secret. The loop runs over values, so keys must be at
     * least as long.
     */
    private String createMessage(String[] keys, String[] values, String secretKey) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            if (!XPay.macConfig.isOnlyValues) {
                message.append(keys[i]).append(XPay.macConfig.getInternalSeparator());
            }
            if (values[i] != null)
                message.append(values[i]);
            message.append(XPay.macConfig.getExternalSeparator());
        }
        message.append(secretKey);
        return message.toString();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getExternalSeparator() {
        return externalSeparator;
    }

    public String getInternalSeparator() {
        return internalSeparator;
    }

    /**
     * If the class carries MacParameterBaseExclusion, only its own declared fields are considered.
     * Otherwise the direct superclass's fields come first, followed by the class's own. For a
     * request subclass, that superclass is ApiBaseRequest with apiKey and timeStamp.
     */
    public <T> String getParametricMAC(T obj) throws UnsupportedEncodingException {
        MacPair[] pairs;

        if (obj.getClass().getAnnotation(MacParameterBaseExclusion.class) != null) {
            pairs = ApiUtils.getParametersByAPI(obj.getClass().getDeclaredFields(), obj);
        } else {
            pairs = ApiUtils.getParametersByAPI(
                    GenericUtils.joinArrayGeneric(new Field[][]{
                            obj.getClass().getSuperclass().getDeclaredFields(),
                            obj.getClass().getDeclaredFields()}), obj);
        }

        // The two arrays are kept parallel: index i of each comes from the same pair.
        String[] chiavi = new String[pairs.length];
        String[] valori = new String[pairs.length];

        for (int i = 0; i < pairs.length; i++) {
            chiavi[i] = pairs[i].getKey();
            valori[i] = pairs[i].getValue();
        }

        String HashMessage = createMessage(chiavi, valori, secretKey);

        MessageDigest mda;
        try {
            // An unknown algorithm name is turned into an unchecked RuntimeException, so callers
            // only declare UnsupportedEncodingException.
            mda = MessageDigest.getInstance(XPay.macConfig.getAlgorithm());
        } catch (NoSuchAlgorithmException nse) {
            throw new RuntimeException("Algoritmo per il MAC (" + XPay.macConfig.getAlgorithm() + ") non trovato");
        }

        // The message is encoded as ISO-8859-15 before hashing, so characters outside that charset
        // change the MAC.
        byte[] macpuro = MACpuro( mda, HashMessage , "ISO-8859-15");

        String output;
        // Base64 is applied to the bytes of the hex text, not to the raw digest. The steps run in
        // a fixed order: Base64, then URL encoding, then upper-casing.
        if(XPay.macConfig.isbase64Encode()){
            output = Base64.encodeToString(macpuro, Base64.NO_WRAP);
        }
        else {
            output = new String(macpuro);
        }

        if(XPay.macConfig.isUrlEncode()){
            // The one-argument URLEncoder.encode uses the platform default encoding.
            output = URLEncoder.encode(output);
        }
        if(XPay.macConfig.isUppercase()){
            output = output.toUpperCase();
        }

        return output;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public boolean isOnlyValues() {
        return isOnlyValues;
    }

    public boolean isUppercase() {
        return isUppercase;
    }

    public boolean isUrlEncode() {
        return isUrlEncode;
    }

    public boolean isbase64Encode() {
        return isBase64Encode;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setBase64Encode(boolean base64Encode) {
        isBase64Encode = base64Encode;
    }

    public void setExternalSeparator(String externalSeparator) {
        this.externalSeparator = externalSeparator;
    }

    public void setInternalSeparator(String internalSeparator) {
        this.internalSeparator = internalSeparator;
    }

    public void setOnlyValues(boolean onlyValues) {
        isOnlyValues = onlyValues;
    }

    public void setUppercase(boolean uppercase) {
        isUppercase = uppercase;
    }

    public void setUrlEncode(boolean urlEncode) {
        isUrlEncode = urlEncode;
    }
}
