/*
 * Sets out the calls between the card form's three roles, as their signatures show. The View
 * offers display, error, cursor and custom-keyboard operations. The Presenter takes field events
 * such as text changes, focus loss and key presses. The Interactor validates, formats and
 * classifies card input, returning int error values, the brand and the rewritten text.
 * InteractorOutput carries the expiry field update back from the interactor's side. createNonce
 * appears on all three with the same parameters and the same checked exceptions, so a nonce
 * request can pass through every layer unchanged.
 */
package it.evroza.xpay.nativeForm;

import android.content.Context;
import android.text.Editable;
import android.widget.LinearLayout;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Utils.Constants;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * The card form's parts: CardFormView (View), CardFormPresenter (Presenter, InteractorOutput) and
 * CardFormInteractor (Interactor).
 */
public interface ICardFormContract {

    interface View {
        void setPanLength(int length);

        void setCvvLength(int length);

        boolean isKeyboardEnabled();

        void inflateLayout(int layoutId);

        /**
         * May throw IOException when the source can't be opened; the stream is of the type
         * Interactor.parseXmlCardFormats reads.
         */
        InputStream getCardsXml() throws IOException;

        int getKeyboardTextColor();

        void setKeyboardBackground();

        void displayCardBrandImage(int imageResourceId);

        /**
         * The display*Error methods take int values like those that Interactor.checkExpiryError
         * and checkCvvError return.
         */
        void displayPanError(int errorMsg);

        void displayExpiryError(int errorMsg);

        void displayExpiryEditText(String fixedExpiry, int expiryLength);

        void displayCvvError(int errorMsg);

        /**
         * Throws InvalidPanException, InvalidExpiryDateException or InvalidCvvException for a bad
         * field, and DeviceRootedException on a rooted device. Otherwise the gateway's answer
         * reaches callBack.
         */
        void createNonce(Context context, String merchantId, String apiKey, int amount, int currency, String codTrans,
                         EnvironmentUtils.Environment environment, ApiResponseCallback<ApiCreaNonceResponse> callBack)
                throws DeviceRootedException, InvalidCvvException, InvalidExpiryDateException, InvalidPanException;

        void appendTextToOnFocus(CharSequence text);

        void slideUpKeyboard();

        void slideDownKeyboard();

        void shakePanEditText();

        void createLinearLayout();

        void addKeyboardToLayout();

        void observeKeyboardLayout(float onFocusViewY);

        void setKeyboardButtons(int buttonTextColor);

        void disableFocus();

        /**
         * The given ICardFormEvents.View receives the focused field's screen position through
         * onSelectedLayout.
         */
        void getSelectedViewLayout(ICardFormEvents.View view);

        int getScreenHeight();

        float getRootLayoutY();

        void setRootLayoutY(float value);

        void setCursor(int index);

        void setText(String pan);

        void disableSoftKeyboard();

        boolean isShakeOnError();

        void hideKeyboard();

        void displayKeyboard();

        LinearLayout getKeyboardLayout();

        void setKeyboardPosition(float x, float y);
    }

    interface Presenter {
        void OnCvvNotFocused(String newValueTextCvv);

        /**
         * panLength is passed on because Interactor.checkCvvError takes the PAN length as well as
         * the CVV text.
         */
        void OnCvvTextChanged(String newValueTextCvv, int panLength);

        void OnExpiryNotFocused(String newValueTextExpiry);

        void OnExpiryTextChanged(CharSequence charSequence);

        void OnPanAfterTextChanged(Editable s);

        void appendTextToOnFocus(CharSequence text);

        void createNonce(Context context, String merchantId, String apiKey, int amount, int currency, String codTrans,
                         EnvironmentUtils.Environment environment, ApiResponseCallback<ApiCreaNonceResponse> callback)
                throws InvalidPanException, InvalidExpiryDateException, InvalidCvvException, DeviceRootedException;

        void hideKeyboard();

        void onDeleteClickListener(String text);

        /**
         * selectionStart and selectionEnd are the field's current selection bounds, matching the
         * start and end of Interactor.panCancellationManager.
         */
        void onDeletePanClickListener(String text, int selectionStart, int selectionEnd);

        void onDigitClickListener(Editable text, int selectionStart, int selectionEnd, CharSequence charToAdd);

        void onDoneClickListener();

        /**
         * hasFocus is the field's new focus state; the Callable is the action to run, and it
         * yields Void.
         */
        void onFieldFocusChange(boolean hasFocus, Callable<Void> clickListener);

        void onFinishInflate();

        /**
         * keyboardHeight and rootLayoutY are measured once the keyboard has been laid out;
         * rootLayoutY matches View.getRootLayoutY and setRootLayoutY.
         */
        void onKeyboardDrawn(float keyboardHeight, float rootLayoutY);

        void onPanNotFocused(String newValueText);
    }

    interface Interactor {
        /**
         * Both checks return an int error value of the kind the View's display*Error methods take.
         */
        int checkCvvError(String newValueTextCvv, int panLength);

        int checkExpiryError(String newValueTextExpiry);

        void createNonce(Context context, String merchantId, String apiKey, int amount, int currency, String codTrans,
                         EnvironmentUtils.Environment environment, ApiResponseCallback<ApiCreaNonceResponse> callback)
                throws InvalidPanException, InvalidExpiryDateException, InvalidCvvException, DeviceRootedException;

        Constants.CardBrand decodeBrand(String newValueText);

        int getCursorPosition();

        String getFormattedPan(String panText);

        /**
         * Returns the field's new text after charSequence is inserted at pos; getCursorPosition
         * then gives where the cursor goes.
         */
        String insertionManager(Editable s, int pos, int count, CharSequence charSequence);

        boolean isValidCvv(String cvv);

        boolean isValidPan(String newValueText);

        void onExpiryChanged(String newValueText);

        String panCancellationManager(String pan, int start, int end);

        void parseXmlCardFormats(InputStream in);

        void setBrand(Constants.CardBrand cb);
    }

    interface InteractorOutput {
        /**
         * Mirrors View.displayExpiryEditText, with a fixed expiry text and its length.
         */
        void setExpiryEditText(String value, int length);
    }
}
