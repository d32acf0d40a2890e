/*
 * Card holds one payment card's number, expiry and security code, and derives the card brand and a
 * combined expiry string once at construction. isValid checks the stored values against the
 * current month, and toString prints them masked.
 */
package it.evroza.xpay.Models;

import androidx.annotation.NonNull;

import it.evroza.xpay.Utils.Constants;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.GenericUtils;
import it.evroza.xpay.nativeForm.view.CardFormInteractor;

import java.util.Calendar;

/**
 * Fields are set only in the constructor, so brand and expiry stay consistent with pan, month and
 * year.
 */
public class Card {
    private static final String TAG = Card.class.getSimpleName();

    private String pan;
    private int month;
    private int year;
    private String expiry;
    private String cvc;
    private Constants.CardBrand brand;

    public Card(String pan, int expiryMonth, int expiryYear, String cvc) {
        this.pan = pan;
        this.month = expiryMonth;
        this.year = expiryYear;
        // Stored as the year followed by the month text from GenericUtils.addZeroToDate, so
        // getExpiry puts the year first.
        this.expiry = expiryYear + GenericUtils.addZeroToDate(String.valueOf(expiryMonth));
        this.cvc = cvc;
        // The brand is derived from the PAN once, here, and is not recomputed later.
        brand = new CardFormInteractor().decodeBrand(pan);
    }

    public Constants.CardBrand getBrand() {
        return brand;
    }

    public String getCvc() {
        return cvc;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getPan() {
        return pan;
    }

    public boolean isValid() {
        boolean valid = false;
        try{
            // Expiry is compared in whole months, and Calendar.MONTH counts from 0. For a card
            // expiring month 3 of year Y, in March the check is Y*12+3 > Y*12+2, so it passes. In
            // April it is Y*12+3 > Y*12+3, so it fails.
            valid = !("".equals(pan))
                    && EnvironmentUtils.isStringLong(pan)
                    && month > 0
                    && month < 13
                    && year * 12 + month > Calendar.getInstance().get(Calendar.YEAR) * 12 + Calendar.getInstance().get(Calendar.MONTH)
                    && Integer.valueOf(cvc) > 0;
        } catch (Exception ex){
            // A null or non-numeric CVC makes Integer.valueOf throw, and so does any other
            // failure, so isValid returns false instead of throwing.
            valid = false;
        }

        return valid;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the last four digits of the PAN are shown, and the security code never is.
        String maskedPan = pan == null || pan.length() < 4 ? "****" : "**** " + pan.substring(pan.length() - 4);
        return String.format("Card details: \nPAN: %s\nBRAND: %s\nEXPIRY: %s\nCVV: ***", maskedPan, brand, expiry);
    }
}
