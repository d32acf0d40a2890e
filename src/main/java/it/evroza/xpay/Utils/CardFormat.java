/*
 * Plain mutable holder pairing a card brand name with a format string; the no-argument constructor
 * leaves both fields null until the setters or the two-argument constructor fill them.
 */
package it.evroza.xpay.Utils;

public class CardFormat {

    private String cardBrandName;
    private String cardFormat;

    public CardFormat(){
        super();
    }

    public String getCardBrandName() {
        return cardBrandName;
    }

    public String getCardFormat() {
        return cardFormat;
    }

    public void setCardBrandName(String cardBrandName) {
        this.cardBrandName = cardBrandName;
    }

    public void setCardFormat(String cardFormat) {
        this.cardFormat = cardFormat;
    }

    public CardFormat(String cardBrandName, String cardFormat) {
        this.cardBrandName = cardBrandName;
        this.cardFormat = cardFormat;
    }
}
