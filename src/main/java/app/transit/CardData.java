package app.transit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.Date;

/**
 * A registered SeldaLix card and its holder. validity is the subscription's last day (dd-MM-yyyy),
 * cardExpiry the card's own; picture is the holder's photo, Base64 encoded.
 */
public class CardData {
    public String cardNumber, firstName, lastName, fiscalCode, email, phone, address, city;
    public String subscriptionType, validity, cardExpiry, nextRenewal, picture;
    public Date registrationDate;

    /**
     * Null when there is no picture or it is not an image.
     */
    public Bitmap getPhoto() {
        if (picture == null || picture.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(picture, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
