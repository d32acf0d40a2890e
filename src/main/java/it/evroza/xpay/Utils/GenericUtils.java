/*
 * Small static helpers for joining arrays, checking fields for the MacGroup annotation,
 * zero-padding numbers and counting a character in a string.
 */
package it.evroza.xpay.Utils;

import it.evroza.xpay.WebApi.Annotations.MacGroup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class GenericUtils {

    /**
     * The result's element type comes from the first array, so a call with no arrays throws, and
     * elements of an incompatible type throw ArrayStoreException during the copy; for example,
     * {a,b} and {c} give {a,b,c}.
     */
    public static <T> T[] joinArrayGeneric(T[]... arrays) {
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }

        @SuppressWarnings("unchecked")
		final T[] result = (T[]) Array.newInstance(
                                        arrays[0].getClass().getComponentType(),
                                        length);
        int offset = 0;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }

    public static boolean isXPaySDK(final Field field) {
        Annotation annotation = field.getAnnotation(MacGroup.class);
        return annotation != null;
    }

    /**
     * Parses the text as an int, so non-numeric input throws NumberFormatException; "7" becomes
     * "07" and "12" stays as it is.
     */
    public static String addZeroToDate(String date){
        if(Integer.valueOf(date) < 10)
            return "0" + date;
        else return date;
    }

    public static int countOccurences(String toControl, char c)
    {
        int count = 0;
        for( int i=0; i < toControl.length(); i++ )
        {   if( toControl.charAt(i) == c )
                count++;
        }
        return count;
    }
}
