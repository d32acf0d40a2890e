/*
 * Describes a purchasable ticket product with a number, description, code, a price kept in integer
 * cents and an optional expiry date. setValidUntilFromText turns a day string into that expiry.
 */
package app.transit;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TicketProduct implements Serializable {

    private int productNumber;
    private String description;
    /**
     * Stays null when no expiry has been set or when the last text given could not be parsed.
     */
    private Date validUntil = null;
    private String code;
    private int priceCents;

    public int getProductNumber() {
        return productNumber;
    }

    public String getDescription() {
        return description;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public float getPrice() {
        // Divides in double before narrowing to float, so 150 cents gives 1.5. The float can lose
        // precision for large amounts, while priceCents keeps the exact value.
        return (float) ((priceCents / 100.0));
    }

    public int getPriceCents() {
        return priceCents;
    }

    public String getCode() {
        return code;
    }

    public void setProductNumber(int productNumber) {
        this.productNumber = productNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Expects dd-MM-yyyy in the default time zone. A future day parses to its midnight and one day
     * is added, so validity runs to the end of that day. A day already past, or today itself
     * (whose midnight precedes the current time), is replaced by the current moment, which gives
     * now plus one calendar day.
     */
    public void setValidUntilFromText(String text) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
        Calendar target = Calendar.getInstance();
        try {
            Date t = fmt.parse(text);
            target.setTime(t);
        } catch (ParseException e) {
            // An unparsable text clears any earlier expiry rather than keeping it.
            validUntil = null;
            return;
        }
        Calendar today = Calendar.getInstance();
        if(target.before(today)) target = today;
        target.add(Calendar.DATE,1);
        validUntil =  target.getTime();
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public void setPriceCents(int priceCents) {
        this.priceCents = priceCents;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
