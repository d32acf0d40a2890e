package it.evroza.xpay.WebApi.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a serialized field that enters the MAC; pairs are taken in ascending priority. A null value
 * is dropped when skipIfNull is set, otherwise it counts as an empty string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MacParameter {
    int priority();

    boolean skipIfNull() default false;
}
