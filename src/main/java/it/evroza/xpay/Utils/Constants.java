/*
 * Lists the card brands and, for each, its icon resource, its maximum PAN length and a format
 * string fetched at call time from the shared XPay.cardConfig map, using the constant's name as
 * the key.
 */
package it.evroza.xpay.Utils;

import it.evroza.xpay.R;
import it.evroza.xpay.XPay;

public class Constants {

    static final int CARDS_LENGTH = 23;
    static final int AMEX_LENGTH = 17;

    public enum CardBrand {
        VISA, MASTERCARD, MAESTRO, AMEX, JCB, DINERS, NO_BRAND, UNSUPPORTED_BRAND;

        /**
         * Fails with a NullPointerException whenever cardConfig.get returns null for this
         * constant's name.
         */
        public String getCardFormatString(){
            return XPay.cardConfig.get(this.name()).getCardFormat();
        }

        public int getImage() {
            switch (this) {
                case VISA:
                    return R.mipmap.ic_xpay_sdk_visa;
                case MASTERCARD:
                    return R.mipmap.ic_xpay_sdk_mastercard;
                case MAESTRO:
                    return R.mipmap.ic_xpay_sdk_maestro;
                case AMEX:
                    return R.mipmap.ic_xpay_sdk_amex;
                case DINERS:
                    return R.mipmap.ic_xpay_sdk_diners;
                case JCB:
                    return R.mipmap.ic_xpay_sdk_jcb;
                case UNSUPPORTED_BRAND:
                    return 0;
            }
            // NO_BRAND reaches here and gets the generic card icon; UNSUPPORTED_BRAND returns 0
            // above, which Android never uses as a valid resource id.
            return R.mipmap.ic_xpay_sdk_card;
        }

        public int getMaxPanLength(){
            if(this.equals(AMEX)){
                return AMEX_LENGTH;
            } else return CARDS_LENGTH;
        }
    }
}
