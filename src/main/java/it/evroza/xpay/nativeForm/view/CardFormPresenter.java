/*
 * Links the card form view to CardFormInteractor: it relays text, focus and key events to the
 * interactor, then pushes the results back to the view as text, caret position, brand image,
 * length limits and error messages. When the view's custom keyboard is enabled, it shows, places
 * and hides that keyboard and lifts the root layout out of its way. The constructor builds the
 * interactor with this presenter as its output, so expiry reformatting arrives back through
 * setExpiryEditText. onFinishInflate has to run first, because it loads the card formats and saves
 * the root layout's Y, which later restores the layout.
 */
package it.evroza.xpay.nativeForm.view;

import android.content.Context;
import android.text.Editable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.Constants;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.XPay;
import it.evroza.xpay.nativeForm.ICardFormContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class CardFormPresenter implements ICardFormContract.Presenter, ICardFormContract.InteractorOutput {

    private ICardFormContract.Interactor mInteractor;
    private ICardFormContract.View mView;
    private boolean keyBoardIsDisplayed = false;
    /**
     * Root layout Y saved at inflate time; onDoneClickListener puts the layout back there after
     * the keyboard lifted it.
     */
    private float rootViewY;
    private int screenHeight;
    private Constants.CardBrand cardBrand;
    /**
     * Toggles so every second PAN change goes unformatted; the change caused by this presenter's
     * own setText is skipped.
     */
    private boolean skipNextPanChange;

    public CardFormPresenter(ICardFormContract.View view) {
        mView = view;
        mInteractor = new CardFormInteractor(this);
    }

    private void onFieldNotFocused() {
        mView.disableFocus();
        hideKeyboard();
    }

    private void showKeyboard() {
        // The keyboard layout is built and styled only once; later calls just reposition and show
        // it.
        if (mView.getKeyboardLayout() == null) {
            mView.inflateLayout(R.layout.keyboard_layout);
            mView.createLinearLayout();
            mView.addKeyboardToLayout();

            mView.slideUpKeyboard();
            mView.setKeyboardBackground();
            mView.setKeyboardButtons(mView.getKeyboardTextColor());
        }
        screenHeight = mView.getScreenHeight();

        // keyBoardIsDisplayed keeps displayKeyboard from running again while the keyboard stays
        // visible; hideKeyboard resets it.
        mView.getSelectedViewLayout(((x, y) -> {
                    mView.observeKeyboardLayout(y);
                    if (!keyBoardIsDisplayed) {
                        mView.displayKeyboard();
                        keyBoardIsDisplayed = true;
                    }
                }
        ));
    }

    private void validatePan(String newValueText) {
        if (!mInteractor.isValidPan(newValueText)) {

            if (mView.isShakeOnError())
                mView.shakePanEditText();

            mView.displayPanError(R.string.invalidCardNumber);
        }
    }

    @Override
    public void OnCvvNotFocused(String newValueTextCvv) {
        // Passing -1 as the length means no real CVV length can equal it, so only the 3-4 digit
        // check decides.
        OnCvvTextChanged(newValueTextCvv, -1);
    }

    @Override
    public void OnCvvTextChanged(String newValueTextCvv, int panLength) {
        int errorCode = mInteractor.checkCvvError(newValueTextCvv, panLength);
        if (errorCode != -1) {
            mView.displayCvvError(errorCode);
        }
    }

    @Override
    public void OnExpiryNotFocused(String newValueTextExpiry) {
        mView.displayExpiryError(mInteractor.checkExpiryError(newValueTextExpiry));
    }

    @Override
    public void OnExpiryTextChanged(CharSequence charSequence) {
        String newValueText = charSequence.toString();
        mInteractor.onExpiryChanged(newValueText);
    }

    @Override
    public void OnPanAfterTextChanged(Editable s) {
        // Spaces are removed before decoding, and setBrand must run before the interactor formats
        // anything.
        cardBrand = mInteractor.decodeBrand(s.toString().replace(" ", ""));
        mInteractor.setBrand(cardBrand);

        mView.displayCardBrandImage(cardBrand.getImage());
        mView.setPanLength(cardBrand.getMaxPanLength());

        // With the custom keyboard, the digit and delete handlers format the text instead, so this
        // only formats input from the system keyboard.
        if (!mView.isKeyboardEnabled()) {
            String newValueText = mInteractor.getFormattedPan(s.toString());
            // Skip the text change triggered by our own setText call
            if (!skipNextPanChange) {
                skipNextPanChange = true;
                mView.setText(newValueText);
                mView.setCursor(newValueText.length());
            } else {
                skipNextPanChange = false;
            }
        }
    }

    @Override
    public void appendTextToOnFocus(CharSequence text) {
        mView.appendTextToOnFocus(text);
    }

    @Override
    public void createNonce(Context context, String merchantId, String apiKey, int amount,
                            int currency, String codTrans, EnvironmentUtils.Environment environment,
                            ApiResponseCallback<ApiCreaNonceResponse> callback)
            throws InvalidPanException, InvalidExpiryDateException, InvalidCvvException, DeviceRootedException {
        mInteractor.createNonce(context, merchantId, apiKey, amount, currency, codTrans, environment, callback);
    }

    @Override
    public void hideKeyboard() {
        keyBoardIsDisplayed = false;
        mView.hideKeyboard();
    }

    @Override
    public void onDeleteClickListener(String text) {
        // Deletes only the last character, whatever the caret position; on empty text the text is
        // set again unchanged.
        int actualCursorPos = text.length();
        int lastCharIndex = actualCursorPos - 1;

        if (lastCharIndex >= 0) {
            String result = text.substring(0, lastCharIndex);

            mView.setText(result);
            mView.setCursor(result.length());
        } else {
            mView.setText(text);

            mView.setCursor(text.length());
        }
    }

    @Override
    public void onDeletePanClickListener(String text, int selectionStart, int selectionEnd) {

        String formattedPanString = mInteractor.panCancellationManager(text, selectionStart, selectionEnd);
        int cursorPos = mInteractor.getCursorPosition();

        // The interactor's caret can point past the shortened text, so it is clamped to the text's
        // end.
        if (cursorPos > formattedPanString.length()) {
            mView.setText(formattedPanString);
            mView.setCursor(formattedPanString.length());
        } else {
            mView.setText(formattedPanString);
            mView.setCursor(cursorPos);
        }
    }

    @Override
    public void onDigitClickListener(Editable text, int selectionStart, int selectionEnd, CharSequence charToAdd) {

        // The brand comes from the text before the new digit, so the format used for this
        // insertion matches what was already typed.
        cardBrand = mInteractor.decodeBrand(text.toString().replace(" ", ""));
        mInteractor.setBrand(cardBrand);
        mView.displayCardBrandImage(cardBrand.getImage());
        mView.setPanLength(cardBrand.getMaxPanLength());

        String formattedPanString = mInteractor.insertionManager(text, selectionStart, selectionEnd, charToAdd);
        mView.setText(formattedPanString);

        int cursor = mInteractor.getCursorPosition();
        mView.setCursor(cursor);
    }

    @Override
    public void onDoneClickListener() {
        mView.slideDownKeyboard();
        mView.setRootLayoutY(rootViewY);
        onFieldNotFocused();
    }

    @Override
    public void onFieldFocusChange(boolean hasFocus, Callable<Void> clickListener) {

        // While the custom keyboard is enabled, the system soft keyboard is suppressed on every
        // focus change.
        if (mView.isKeyboardEnabled()) {
            mView.disableSoftKeyboard();
        }

        if (hasFocus && mView.isKeyboardEnabled()) {
            showKeyboard();
        } else {
            if (mView.isKeyboardEnabled()) {
                onFieldNotFocused();
            }
            // The caller's listener runs only when focus is lost or the custom keyboard is off.
            // Its failures are logged and go no further.
            try {
                clickListener.call();
            } catch (Exception e) {
                XPayLogger.logError("Error: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onFinishInflate() {
        // The config map is replaced before parsing, so formats from an earlier inflate do not
        // remain.
        XPay.cardConfig = new HashMap<>();
        try {
            InputStream in = mView.getCardsXml();
            mInteractor.parseXmlCardFormats(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mView.displayCardBrandImage(Constants.CardBrand.NO_BRAND.getImage());

        rootViewY = mView.getRootLayoutY();
    }

    @Override
    public void onKeyboardDrawn(float keyboardHeight, float rootLayoutY) {

        // Top edge of the keyboard when it sits at the bottom of the screen. Example: a 1920
        // screen and a 600 keyboard give 1320, and a root layout below 1320 moves up by 600.
        int yCoord = screenHeight - (int) keyboardHeight;

        mView.setKeyboardPosition(0, yCoord);

        // Move the root layout up when the keyboard would cover it
        if (rootLayoutY > yCoord) {
            mView.setRootLayoutY(-keyboardHeight);
        }
    }

    @Override
    public void onPanNotFocused(String newValueText) {
        // Amex allows a 4-digit CVV; every other brand, and a brand that is still unknown, allows
        // 3.
        if (cardBrand != null && cardBrand.equals(Constants.CardBrand.AMEX)) {
            mView.setCvvLength(4);
        } else {
            mView.setCvvLength(3);
        }
        validatePan(newValueText);
    }

    @Override
    public void setExpiryEditText(String value, int length) {
        mView.displayExpiryEditText(value, length);
    }
}
