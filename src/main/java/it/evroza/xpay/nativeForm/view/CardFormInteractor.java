/*
 * Holds the card form's state and rules: it decodes the card brand from the PAN prefix, formats
 * the PAN with the brand's pattern and tracks the cursor, reformats expiry input as MM/yy, and
 * checks PAN, expiry and CVV before requesting a nonce. The presenter feeds each keystroke or
 * focus loss into these methods. Along the way they store the latest pan, cvv and expiry calendar,
 * which createNonce later reads. setBrand must run before any formatting call, because the
 * formatting reads cardBrand and spacesIndices. Expiry text goes back to the view through an
 * observer on lastExpiryInput.
 */
package it.evroza.xpay.nativeForm.view;

import android.content.Context;
import android.text.Editable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.HostedPayments.ApiCreaNonceRequest;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.CardFormat;
import it.evroza.xpay.Utils.Constants;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.Utils.observable.ObservableString;
import it.evroza.xpay.XPay;
import it.evroza.xpay.nativeForm.ICardFormContract;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CardFormInteractor implements ICardFormContract.Interactor {

    /**
     * Length of a complete "MM/yy" expiry; shorter text never leaves a usable expiry calendar.
     */
    private static final int WORKING_LENGTH = 5;
    private SimpleDateFormat formatter = new SimpleDateFormat("MM/yy", Locale.ITALY);
    {
        // A month outside 01-12 fails to parse instead of rolling into another date.
        formatter.setLenient(false);
    }
    /**
     * The observer added in the constructor forwards each stored value to the output's expiry
     * field; the no-argument constructor adds none.
     */
    private ObservableString lastExpiryInput = new ObservableString();
    private Constants.CardBrand cardBrand;
    /**
     * Null whenever the expiry text is incomplete or unparsable; createNonce and isCardExpired
     * treat null as invalid.
     */
    private Calendar expiryCalendar;
    private String pan;
    private String cvv;
    /**
     * Written by insertionManager and panCancellationManager, then read by the presenter right
     * after to place the caret.
     */
    private int cursorPosition;
    /**
     * Positions of the spaces in the current brand's format string; rebuilt only when setBrand
     * sees a new brand.
     */
    private ArrayList<Integer> spacesIndices;

    CardFormInteractor(ICardFormContract.InteractorOutput output) {
        lastExpiryInput.addObserver((Observable observable, Object o) -> output.setExpiryEditText(lastExpiryInput.getValue(), WORKING_LENGTH));
    }

    // In the format string 'x' marks a digit slot; any other character is inserted as a separator
    private String formatCardNumber(String previousEditTextString, String cardFormatString) {

        // Example with format "xxxx xxxx xxxx xxxx" and input "41111": indexes 0-3 copy digits; at
        // index 4 the format holds a space, so the space goes in before the digit and
        // correctionIndex becomes 1, giving "4111 1".
        StringBuilder number = new StringBuilder();

        // Existing spaces are stripped first, so reformatting text that is already formatted gives
        // the same result.
        String actualString = previousEditTextString.replace(" ", "");
        int correctionIndex = 0;

        for (int i = 0; i < actualString.length(); i++) {
            int actualIndex = i + correctionIndex;

            if (cardFormatString != null && !cardFormatString.equals("") && actualIndex < cardFormatString.length()) {
                if (cardFormatString.charAt(actualIndex) != 'x') {
                    correctionIndex++;
                    number.append(cardFormatString.charAt(actualIndex));
                    number.append(actualString.charAt(i));
                } else {
                    number.append(actualString.charAt(i));
                }
            } else {
                // With a null or empty format, or more digits than format slots, the bare digits
                // come back without any separators.
                return actualString;
            }
        }
        return number.toString();
    }

    private boolean isCardExpired() {
        if (expiryCalendar == null) {
            return true;
        }

        // The clone keeps the stored expiry untouched; the copy moves to the first day of the
        // month after expiry, so a card is valid through the whole of its expiry month (03/25
        // stays valid until 1 April 2025).
        Calendar helpCal = (Calendar) expiryCalendar.clone();
        helpCal.set(Calendar.MONTH, helpCal.get(Calendar.MONTH) + 1);
        helpCal.set(Calendar.DAY_OF_MONTH, 1);

        return helpCal.getTime().before(new Date());
    }

    private boolean luhmControl(String s) {
        int length = s.length();
        int[] ints = new int[length];
        for (int i = 0; i < s.length(); i++) {
            ints[i] = Integer.parseInt(s.substring(i, i + 1));
        }
        // Doubles every second digit counting left from the check digit; a doubled value above 9
        // has 9 taken off (7 gives 14, then 5). The PAN is valid when the total is a multiple of
        // 10.
        for (int i = length - 2; i >= 0; i = i - 2) {
            int j = ints[i];
            j = j * 2;
            if (j > 9) {
                j = j % 10 + 1;
            }
            ints[i] = j;
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += ints[i];
        }
        return (sum % 10 == 0);
    }

    @Override
    public int checkCvvError(String newValueTextCvv, int panLength) {
        // Stored even when invalid, so createNonce checks whatever was typed last.
        cvv = newValueTextCvv;
        // -1 means no error; any other value is a string resource id. A length equal to panLength
        // counts as an error even for a 3 or 4 digit value.
        if (newValueTextCvv.length() != panLength && isValidCvv(newValueTextCvv)) {
            return -1;
        }
        return R.string.invalidCvv;
    }

    @Override
    public int checkExpiryError(String newValueTextExpiry) {
        // When the year part has two digits, the result rests on the calendar onExpiryChanged
        // already set; only a one-digit year is padded and parsed again here.
        String[] parts = newValueTextExpiry.split("/");
        if (parts.length > 1) {
            if (parts[1].matches("[0-9]")) {
                // Example: "05/7" becomes "05/07", which is also pushed back to the field through
                // lastExpiryInput.
                parts[1] = "0" + parts[1];
                if (expiryCalendar == null) {
                    expiryCalendar = Calendar.getInstance();
                }
                lastExpiryInput.setValue(parts[0] + "/" + parts[1]);

                try {
                    expiryCalendar.setTime(formatter.parse(lastExpiryInput.getValue()));
                } catch (ParseException ignored) {
                    expiryCalendar = null;
                    return R.string.invalidExpiry;
                }
            }
            if (isCardExpired()) {
                return R.string.expiryCard;
            }
            return -1;
        } else {
            return R.string.invalidExpiry;
        }
    }

    @Override
    public void createNonce(Context context, String merchantId, String apiKey, int amount,
                            int currency, String codTrans, EnvironmentUtils.Environment environment,
                            ApiResponseCallback<ApiCreaNonceResponse> callback)
            throws InvalidPanException, InvalidExpiryDateException, InvalidCvvException, DeviceRootedException {

        XPayLogger.logInfo("CreateNonce on native Form called");

        // The brand is recomputed from the stored pan; a prefix that is still undecided (NO_BRAND)
        // is rejected too.
        if (pan == null || !isValidPan(pan) || decodeBrand(pan) == Constants.CardBrand.UNSUPPORTED_BRAND || decodeBrand(pan) == Constants.CardBrand.NO_BRAND) {
            XPayLogger.logError("Throw new InvalidPanException");
            throw new InvalidPanException();
        }

        if (expiryCalendar == null) {
            XPayLogger.logError("Throw new InvalidExpiryDateException, credit card date is not valid");
            throw new InvalidExpiryDateException();
        } else if (isCardExpired()) {
            XPayLogger.logError("Throw new InvalidExpiryDateException, credit card date is expired");
            throw new InvalidExpiryDateException();
        }

        // Checked before any network call, so a CVV outside 3-4 digits never reaches XPay.
        if (cvv == null || cvv.length() < 3 || cvv.length() > 4) {
            XPayLogger.logError("Throw new InvalidCvvException");
            throw new InvalidCvvException();
        }

        // Calendar months start at zero, so 1 is added to send months 1-12.
        Card card = new Card(pan, expiryCalendar.get(Calendar.MONTH) + 1, expiryCalendar.get(Calendar.YEAR), cvv);
        XPayLogger.logInfo("Created card object to send with XPay");

        XPay xPay = new XPay(context, apiKey);
        ApiCreaNonceRequest request = new ApiCreaNonceRequest(merchantId, card, amount, currency, codTrans);
        xPay.HostedPayments.setEnvironment(environment);
        xPay.HostedPayments.creaNonce(request, callback);
    }

    @Override
    public Constants.CardBrand decodeBrand(String newValueText) {
        try {
            // A side effect: each brand lookup also records the text as the PAN that createNonce
            // will send.
            pan = newValueText;

            // Prefixes that name a brand or narrow toward one go through the first branch; all
            // others fall through to the 2-series range check or to UNSUPPORTED_BRAND.
            boolean hasKnownPrefix = java.util.regex.Pattern.matches("(23|24|25|26|4|5|6|37|34|35|36|38|304|305)[0-9]*", newValueText);
            if (hasKnownPrefix || newValueText.equals("")) {
                if (newValueText.equals("")) {
                    return Constants.CardBrand.NO_BRAND;
                }
                if (newValueText.charAt(0) == '4') {
                    return Constants.CardBrand.VISA;
                }

                if (newValueText.charAt(0) == '6') {
                    return Constants.CardBrand.MAESTRO;
                }

                // Checked in order: 50/56/57/58 is Maestro before other 5s count as Mastercard,
                // then Diners, Amex and JCB by prefix.
                if (newValueText.length() >= 2) {

                    if (newValueText.charAt(0) == '5') {
                        if (java.util.regex.Pattern.matches("^(50|56|57|58)[0-9]*", newValueText)) {
                            return Constants.CardBrand.MAESTRO;
                        }
                        return Constants.CardBrand.MASTERCARD;
                    } else if (java.util.regex.Pattern.matches("(36|38|304|305)[0-9]*", newValueText)) {
                        return Constants.CardBrand.DINERS;
                    } else if (java.util.regex.Pattern.matches("^(37|34)[0-9]*", newValueText)) {
                        return Constants.CardBrand.AMEX;
                    } else if (java.util.regex.Pattern.matches("^(35)[0-9]*", newValueText)) {
                        return Constants.CardBrand.JCB;
                    }
                }

                // Covers known prefixes like 23-26, which match no named branch: with six or more
                // digits, 230000 falls inside 222100-272099 and is Mastercard.
                if (newValueText.length() > 5) {
                    String sub = newValueText.substring(0, 6);
                    sub = sub.replace(" ", "");

                    if (Integer.parseInt(sub) >= 222100 && Integer.parseInt(sub) <= 272099) {
                        return Constants.CardBrand.MASTERCARD;
                    }
                }

                return Constants.CardBrand.NO_BRAND;

            } else if (newValueText.equals("30") || newValueText.equals("3")) {

                return Constants.CardBrand.NO_BRAND;

            } else {
                int numLength = newValueText.replace(" ", "").length();
                if (numLength <= 6) {
                    if (newValueText.charAt(0) == '2') {
                        // The bounds are cut to as many digits as were typed. For "27", the bounds
                        // become "22" and "27" and 27 is inside, so the brand is undecided. "28"
                        // is above the range, so it is UNSUPPORTED_BRAND.
                        String range1 = "222100";
                        String range2 = "272099";
                        range1 = range1.substring(0, numLength);
                        range2 = range2.substring(0, numLength);

                        int actual = Integer.parseInt(newValueText.replace(" ", ""));

                        boolean inferior = actual < Integer.parseInt(range1);
                        boolean upper = actual > Integer.parseInt(range2);
                        // A partial prefix still inside the Mastercard 2-series range may become valid
                        if (!inferior && !upper) {
                            return Constants.CardBrand.NO_BRAND;
                        }
                        return Constants.CardBrand.UNSUPPORTED_BRAND;
                    }
                }

                if (newValueText.length() > 5) {
                    String sub = newValueText.substring(0, 6);
                    sub = sub.replace(" ", "");

                    if (Integer.parseInt(sub) >= 222100 && Integer.parseInt(sub) <= 272099) {
                        return Constants.CardBrand.MASTERCARD;
                    }
                }

                return Constants.CardBrand.UNSUPPORTED_BRAND;
            }

        } catch (Exception ex) {
            return Constants.CardBrand.UNSUPPORTED_BRAND;
        }
    }

    @Override
    public int getCursorPosition() {
        return cursorPosition;
    }

    @Override
    public String getFormattedPan(String panText) {
        return formatCardNumber(panText, cardBrand.getCardFormatString());
    }

    @Override
    public String insertionManager(Editable s, int pos, int count, CharSequence charSequence) {
        String newValueText;

        // Equal start and end mean a caret with no selection. Note that s.insert also changes the
        // caller's Editable.
        if (pos == count) {
            newValueText = s.insert(pos, charSequence).toString();
            // The format string's length is the full formatted length, separators included.
            int maxLength = cardBrand.getCardFormatString().length();

            newValueText = getFormattedPan(newValueText);

            if (newValueText.length() < maxLength) {
                // Typing at a separator position moves the caret past the inserted space too.
                // Example: "4111" plus '1' at 4 gives "4111 1", with the caret at 6.
                if (spacesIndices.contains(count)) {
                    cursorPosition = count + 2;
                } else {
                    cursorPosition = count + 1;
                }
            } else if (newValueText.length() == maxLength) {
                cursorPosition = maxLength;
            }

        } else {
            // The selection is replaced by the typed character, and the caret goes just after it.
            newValueText = s.toString().substring(0, pos) + charSequence + s.toString().substring(count, s.length());
            newValueText = formatCardNumber(newValueText, cardBrand.getCardFormatString());
            cursorPosition = pos + 1;
        }

        return newValueText;
    }

    @Override
    public boolean isValidCvv(String cvv) {
        return cvv != null && (cvv.length() == 3 || cvv.length() == 4);
    }

    @Override
    public boolean isValidPan(String newValueText) {
        // An empty PAN fails at once, so charAt(0) below never sees empty text.
        if (newValueText.equals(""))
            return false;

        if (newValueText.charAt(0) != '2'
                && newValueText.charAt(0) != '3'
                && newValueText.charAt(0) != '4'
                && newValueText.charAt(0) != '5'
                && newValueText.charAt(0) != '6')
            return false;

        if (newValueText.length() < 13) {
            return false;
        }

        return luhmControl(newValueText);
    }

    @Override
    public void onExpiryChanged(String newValueText) {
        int before = 0;
        // before is 1 when the text got shorter (a deletion), which stops the two-digit case below
        // from appending a slash again.
        if (newValueText.length() < lastExpiryInput.getValue().length()) {
            before = 1;
        }

        // Text equal to the stored value is ignored, so the same text delivered again is not
        // reformatted.
        if (!newValueText.equals(lastExpiryInput.getValue())) {
            try {

                expiryCalendar = Calendar.getInstance();
                // Parsing is strict, so only a real month in MM/yy gets through. Text shorter than
                // "MM/yy" is dropped below even if it parses.
                expiryCalendar.setTime(formatter.parse(newValueText));

                if (newValueText.length() < WORKING_LENGTH) {
                    expiryCalendar = null;
                }
                lastExpiryInput.setValue(newValueText);

            } catch (ParseException e) {
                try {

                    expiryCalendar = null;

                    if (newValueText.length() == 2 && !newValueText.endsWith("/") && before == 0) {
                        // Example: typing "05" becomes "05/", while "13" is not a month and
                        // becomes "01/3".
                        if (Integer.parseInt(newValueText) <= 12) {
                            lastExpiryInput.setValue(newValueText + "/");
                        } else {
                            lastExpiryInput.setValue("0" + newValueText.substring(0, 1) + "/" + newValueText.substring(1));
                        }
                    } else if (newValueText.length() == 2 && newValueText.endsWith("/")) {
                        if (Integer.parseInt(newValueText) <= 12) {
                            lastExpiryInput.setValue(newValueText.substring(0, 1));
                        } else {
                            lastExpiryInput.setValue("");
                        }
                    } else {
                        if (newValueText.length() == 1) {
                            // A single digit above 1 can only be a month on its own, so "3"
                            // becomes "03/". "0" and "1" wait for a second digit.
                            if (Integer.parseInt(newValueText) > 1) {
                                lastExpiryInput.setValue("0" + newValueText + "/");
                            } else {
                                lastExpiryInput.setValue("" + newValueText);
                            }
                        } else {
                            lastExpiryInput.setValue(newValueText);
                        }
                    }
                } catch (Exception ex) {
                    // Any parse failure in the cleanup keeps the previous value.
                    lastExpiryInput.setValue(lastExpiryInput.getValue());
                }
            }
        }
    }

    @Override
    public String panCancellationManager(String pan, int start, int end) {
        if (pan.length() != 0) {
            // Caret at the end removes the last character, and a caret inside removes the
            // character before it. A selection removes the selected range but leaves
            // cursorPosition unchanged. Example: "4111 12" with the caret at 7 becomes "4111 1",
            // caret 6.
            if (start == end && start == pan.length()) {
                pan = pan.substring(0, pan.length() - 1);
                cursorPosition = start - 1;
            } else if (start == end && start > 0) {
                pan = pan.substring(0, start - 1) + pan.substring(start, pan.length());
                cursorPosition = start - 1;
            } else if (start > 0 || start != end) {
                pan = pan.substring(0, start) + pan.substring(end, pan.length());
            }

            // Reformatting after the removal shifts the remaining digits back into the brand's
            // groups.
            pan = formatCardNumber(pan, cardBrand.getCardFormatString());

            return pan;
        } else {
            return "";
        }
    }

    @Override
    public void parseXmlCardFormats(InputStream in) {
        String text = "";
        CardFormat cardFormat = new CardFormat();
        String cardSign = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xPp = factory.newPullParser();
            xPp.setInput(in, null);
            int eventType = xPp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xPp.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("card")) {
                            cardFormat = new CardFormat();
                            cardSign = xPp.getAttributeValue(0);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xPp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("card")) {
                            XPay.cardConfig.put(cardSign, cardFormat);
                        } else if (name.equalsIgnoreCase("name")) {
                            cardFormat.setCardBrandName(text);
                        } else if (name.equalsIgnoreCase("format")) {
                            cardFormat.setCardFormat(text);
                        }
                        break;
                }
                eventType = xPp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setBrand(Constants.CardBrand cb) {
        // Skipped for an unchanged brand, so spacesIndices is only rebuilt on a brand switch.
        if (cardBrand != cb) {
            cardBrand = cb;
            spacesIndices = new ArrayList<>();
            String cardFormatString = cb.getCardFormatString();

            for (int i = 0; i < cardFormatString.length(); i++) {
                if (cardFormatString.charAt(i) == ' ') {
                    spacesIndices.add(i);
                }
            }
        }
    }

    public CardFormInteractor() {
    }

}
