/*
 * A checked exception with no message, declared by the card form's createNonce methods.
 */
package it.evroza.xpay.Utils.Exceptions.card;

public class InvalidCvvException extends Exception {
}
