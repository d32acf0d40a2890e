/*
 * Key and value are fixed in the constructor and never change; either may be null.
 */
package it.evroza.xpay.Models.WebApi.Config;

/**
 * One name/value pair of the MAC string.
 */
public class MacPair {
    private final String key;
    private final String value;

    public MacPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
