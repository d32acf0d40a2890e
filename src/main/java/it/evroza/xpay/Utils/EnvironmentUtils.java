/*
 * Lists the gateway environments and tells whether a string parses as a Java long; null or "12a"
 * give false.
 */
package it.evroza.xpay.Utils;

public class EnvironmentUtils {

    public enum Environment {
        COLL, TEST, INTEG, PROD
    }

    public static boolean isStringLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
