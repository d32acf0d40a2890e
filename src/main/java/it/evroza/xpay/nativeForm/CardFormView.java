/*
 * Card-entry form: a LinearLayout that links a card number field, an expiry field and a CVV field
 * to a presenter created in the constructor. Text and focus events from the fields go to the
 * presenter, and the presenter calls back into the view methods here to set limits, show errors
 * and brand icons, and move the cursor. The optional in-app keyboard is built by presenter calls
 * in order: createLinearLayout, inflateLayout, addKeyboardToLayout, then button setup and layout
 * observation. Shared state is onFocusEditText: focus listeners set it, keyboard buttons write
 * into it, and disableFocus clears it.
 */
package it.evroza.xpay.nativeForm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.material.textfield.TextInputEditText;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.Constants;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.nativeForm.view.CardFormPresenter;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Abstract so that subclasses supply initView; all other view behaviour the presenter needs lives
 * here.
 */
public abstract class CardFormView extends LinearLayout implements ICardFormContract.View {
    /**
     * Used only to hide the system keyboard when the in-app keyboard takes over.
     */
    private InputMethodManager imm;

    // Adjust image size
    private int IMAGE_SIZE = 55;

    // attributes
    private TypedArray attributes;

    // EditText Views
    private TextInputEditText panInputEditText;
    /**
     * The three fields are null until onFinishInflate looks them up by id, so view methods that
     * touch them need inflation to have finished.
     */
    private TextInputEditText expiryInputEditText;
    private TextInputEditText cvvInputEditText;

    //keyboard View
    private View keyboardView;

    // presenter
    private ICardFormContract.Presenter mPresenter;

    // holds the EditText view that has focus
    private TextInputEditText onFocusEditText;

    // KeyboardLayout
    private LinearLayout keyboardLayout = null;

    // Constructor

    public CardFormView(Context context) {
        // With no AttributeSet, the styled-attribute lookups in the getters fall back to their
        // coded defaults.
        this(context, null);
    }

    public CardFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The styled attributes are read here once and kept for the whole life of the view, so
        // later flag and colour getters read from this array.
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // get Custom attributes
        attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CardFormView,
                0, 0);

        // The presenter is created before initView, so work started from initView can already
        // reach it.
        mPresenter = new CardFormPresenter(this);

        // Called from this constructor, so a subclass's initView runs before that subclass's own
        // field initialisers have run.
        initView();
    }

    abstract void initView();

    @Override
    public void setPanLength(int length) {
        // setFilters replaces any filters already on the field with one length cap; the cap counts
        // every character, spaces included.
        panInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    @Override
    public void setCvvLength(int length) {
        cvvInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    @Override
    public boolean isKeyboardEnabled() {
        // When the attribute is not set in XML, the in-app keyboard is on.
        return attributes.getBoolean(R.styleable.CardFormView_enableInAppKeyboard, true);
    }

    @Override
    @SuppressLint("InflateParams")
    public void inflateLayout(int layoutId) {
        // Inflated with no parent, so it is detached until addKeyboardToLayout puts it inside
        // keyboardLayout.
        keyboardView = LayoutInflater.from(getContext()).inflate(R.layout.keyboard_layout, null);
    }

    @Override
    public InputStream getCardsXml() throws IOException {
        // The caller gets an open asset stream and must close it.
        return getContext().getAssets().open("cards.xml");
    }

    /**
     * Return the keyboard text color
     */
    @Override
    public int getKeyboardTextColor() {
        // If the XML attribute is missing, the library's keyboard_text_color resource is used.
        return attributes.getColor(R.styleable.CardFormView_keyboardTextColor, getResources().getColor(R.color.keyboard_text_color));
    }

    @Override
    public void setKeyboardBackground() {
        int keyboardBackgroundColor = attributes.getColor(R.styleable.CardFormView_keyboardBackground, getResources().getColor(R.color.nexi));
        // Searches inside keyboardLayout, so createLinearLayout and addKeyboardToLayout must run
        // first, or keyboardLayout is still null.
        keyboardLayout.findViewById(R.id.GridLayout).setBackgroundColor(keyboardBackgroundColor);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // get Views by id
        panInputEditText = findViewById(R.id.pan);
        expiryInputEditText = findViewById(R.id.expiry);
        cvvInputEditText = findViewById(R.id.cvv);

        // The presenter is told only after the three fields are found, so the view methods it
        // calls on them see real views.
        mPresenter.onFinishInflate();

        this.panInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // Any exception from the presenter's card-number handling is printed and
                    // swallowed, so typing can't crash the form.
                    mPresenter.OnPanAfterTextChanged(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        panInputEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
                onFocusEditText = panInputEditText;
            // Read when focus changes, with spaces removed: "4111 1111" becomes "41111111".
            // Whether the callable runs is decided inside onFieldFocusChange.
            final String pan = panInputEditText.getText().toString().replace(" ", "");

            mPresenter.onFieldFocusChange(hasFocus, () -> {
                mPresenter.onPanNotFocused(pan);
                return null;
            });
        });

        this.expiryInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mPresenter.OnExpiryTextChanged(s);
            }
        });


        this.expiryInputEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
                onFocusEditText = expiryInputEditText;
            // A one-element array holds a copy of the text taken at the focus change, which the
            // anonymous Callable then reads.
            final String[] expiry = {expiryInputEditText.getText().toString()};

            mPresenter.onFieldFocusChange(hasFocus, new Callable<Void>() {
                @Override
                public Void call() {
                    mPresenter.OnExpiryNotFocused(expiry[0]);
                    return null;
                }
            });
        });

        this.cvvInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the other two fields, CVV is sent on every change together with the
                // offset where the change began.
                mPresenter.OnCvvTextChanged(s.toString(), start);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cvvInputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    onFocusEditText = cvvInputEditText;
                final String[] cvv = {cvvInputEditText.getText().toString()};

                mPresenter.onFieldFocusChange(hasFocus, new Callable<Void>() {
                    @Override
                    public Void call() {
                        mPresenter.OnCvvNotFocused(cvv[0]);
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Display the image of the payment card or the NO_BRAND if is not supported.
     *
     * @param imageResourceId
     */
    @Override
    public void displayCardBrandImage(int imageResourceId) {

        // Card is not supported
        if (imageResourceId == 0) {
            // Resource id 0 means the brand is not recognised: show the error, then the NO_BRAND
            // icon.
            displayPanError(R.string.unsupportedCardNumber);

            // set NO_BRAND image
            Drawable drawable = getResources().getDrawable(Constants.CardBrand.NO_BRAND.getImage());
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to an
            // IMAGE_SIZE square (55 by default) first.
            drawable.setBounds(0, 0, this.IMAGE_SIZE, this.IMAGE_SIZE);

            this.panInputEditText.setCompoundDrawables(drawable, null, null, null);
        } else {
            // Same sizing as the unsupported case, but without an error.
            Drawable drawable = getResources().getDrawable(imageResourceId);
            drawable.setBounds(0, 0, this.IMAGE_SIZE, this.IMAGE_SIZE);
            this.panInputEditText.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Display an error after the EditText for the Pan code.
     *
     * @param errorMsg
     */
    @Override
    public void displayPanError(int errorMsg) {
        // Unlike displayExpiryError, there is no -1 case here, so the value must be a real string
        // resource.
        this.panInputEditText.setError(getResources().getString(errorMsg));
    }

    /**
     * Display an error after the EditText for the Expiry date.
     * The error is cleared if errorMsg is -1.
     *
     * @param errorMsg
     */
    @Override
    public void displayExpiryError(int errorMsg) {
        // -1 is the sentinel for clearing the error; any other value is looked up as a string
        // resource.
        if (errorMsg == -1)
            this.expiryInputEditText.setError(null);
        else
            this.expiryInputEditText.setError(getResources().getString(errorMsg));
    }

    @Override
    public void displayExpiryEditText(String fixedExpiry, int expiryLength) {
        // setText fires the expiry TextWatcher, so OnExpiryTextChanged runs again on the fixed
        // text.
        this.expiryInputEditText.setText(fixedExpiry);
        // Puts the cursor after the last character, e.g. at 3 for "12/".
        this.expiryInputEditText.setSelection(fixedExpiry.length());
        // The new length cap is put on after the text and cursor are set, so it applies to the
        // edits that follow.
        this.expiryInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(expiryLength)});
    }

    /**
     * Display an error after the EditText for the CVV number.
     *
     * @param errorMsg
     */
    @Override
    public void displayCvvError(int errorMsg) {
        this.cvvInputEditText.setError(getResources().getString(errorMsg));
    }

    @Override
    public void createNonce(Context context, String merchantId, String apiKey, int amount, int currency, String codTrans, EnvironmentUtils.Environment environment, ApiResponseCallback<ApiCreaNonceResponse> callBack) throws DeviceRootedException, InvalidCvvException, InvalidExpiryDateException, InvalidPanException {
        // Only delegates; the validation and rooted-device exceptions declared here come from the
        // presenter and pass straight to the caller.
        mPresenter.createNonce(context, merchantId, apiKey, amount, currency, codTrans, environment, callBack);
    }

    @Override
    public void appendTextToOnFocus(CharSequence text) {
        // Appends at the end of the focused field's text, whatever the cursor position, and needs
        // a focused field.
        this.onFocusEditText.getText().append(text);
    }

    @Override
    public void slideUpKeyboard() {
        // Both slide animations act on keyboardLayout, so createLinearLayout must have run.
        Animation slide_up = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_up);
        this.keyboardLayout.startAnimation(slide_up);
    }

    @Override
    public void slideDownKeyboard() {
        Animation slide_down = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_down);
        this.keyboardLayout.startAnimation(slide_down);
    }

    @Override
    public void shakePanEditText() {

        Animation shake = AnimationUtils.loadAnimation(getContext(),
                R.anim.shake);
        panInputEditText.startAnimation(shake);
    }


    // methods used with the custom keyboard

    /**
     * Create the LinearLayout that holds the keyboard view
     */
    @Override
    public void createLinearLayout() {
        keyboardLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        keyboardLayout.setLayoutParams(layoutParams);
        // Full width, height wrapping the inflated keyboard.
        keyboardLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    public void addKeyboardToLayout() {
        // The holder is added to the top-level root view, not to this form, so it can be placed
        // anywhere on screen; it starts hidden until displayKeyboard.
        keyboardLayout.addView(keyboardView);
        final ViewGroup rootView = (ViewGroup) getRootView();
        rootView.addView(keyboardLayout);
        keyboardLayout.setVisibility(GONE);
    }


    @Override
    public void observeKeyboardLayout(float onFocusViewY) {
        // observe the onGlobalLayout Event on KeyboardRootView
        ViewTreeObserver vto = keyboardView.getViewTreeObserver();
        // A dead observer would reject the listener, so in that case no height is reported.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first layout pass, so each observe call
                    // reports the keyboard height to the presenter only once.
                    keyboardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = keyboardView.getHeight();
                    mPresenter.onKeyboardDrawn(height, onFocusViewY);
                }
            });
        }
    }

    @Override
    public void setKeyboardButtons(int buttonTextColor) {
        // keyboardView's root must be a TableLayout whose children are TableRows.
        TableLayout tableLayout = (TableLayout) keyboardView;
        for (int row = 0; row < tableLayout.getChildCount(); row++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(row);

            for (int column = 1; column <= tableRow.getChildCount(); column++) {
                View view = tableRow.getChildAt(column - 1);
                // One-based key number, assuming three keys per row: row 0 gives 1 to 3, and row 3
                // gives 10, 11 and 12.
                int index = row * 3 + column;
                switch (index) {
                    // Key 10 is Done; its text uses the button colour at alpha 150 of 255, so it
                    // looks dimmer than the digits.
                    case 10:
                        view.setOnClickListener(v -> {
                            mPresenter.onDoneClickListener();
                        });
                        ((Button) view).setTextColor(Color.argb(150, Color.red(buttonTextColor), Color.green(buttonTextColor), Color.blue(buttonTextColor)));
                        break;
                    // Key 12 is an ImageButton, so it is tinted with a colour filter rather than
                    // text colour.
                    case 12:
                        view.setOnClickListener((view1) -> {

                            String text = onFocusEditText.getText().toString();
                            int start = onFocusEditText.getSelectionStart();
                            int end = onFocusEditText.getSelectionEnd();

                            // The card-number field gets a delete that knows about the selection;
                            // the other fields pass only their text.
                            if (onFocusEditText == panInputEditText)
                                mPresenter.onDeletePanClickListener(text, start, end);
                            else
                                mPresenter.onDeleteClickListener(text);
                        });
                        ((ImageButton) view).setColorFilter(buttonTextColor);
                        break;
                    // Every other key, such as 11, is a digit whose label is the text that gets
                    // entered.
                    default:
                        view.setOnClickListener(v -> {

                            // A key press is ignored when no field holds focus.
                            if (onFocusEditText != null) {
                                Editable editable = onFocusEditText.getText();
                                int start = onFocusEditText.getSelectionStart();
                                int end = onFocusEditText.getSelectionEnd();

                                // Card-number digits go through the presenter with the editable
                                // and selection; expiry and CVV digits are appended through the
                                // presenter.
                                if (onFocusEditText == panInputEditText)
                                    mPresenter.onDigitClickListener(editable, start, end, ((Button) view).getText().toString());
                                else
                                    mPresenter.appendTextToOnFocus(((Button) view).getText().toString());

                            }
                        });
                        ((Button) view).setTextColor(buttonTextColor);
                }
            }
        }
    }

    /**
     * Clear the reference to the focused EditText
     */
    @Override
    public void disableFocus() {
        onFocusEditText = null;
    }


    @Override
    public void getSelectedViewLayout(ICardFormEvents.View view) {
        // Nothing is reported when no field holds focus; the position is in screen pixels.
        if(onFocusEditText != null){
            int[] location = new int[2];
            onFocusEditText.getLocationOnScreen(location);
            view.onSelectedLayout(location[0], location[1]);
        }
    }

    @Override
    public int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // If no WindowManager is available, the metrics stay at their defaults and the reported
        // height is 0.
        if(windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    @Override
    public float getRootLayoutY() {
        final ViewGroup rootView = (ViewGroup) getRootView();
        // Child 0 is the root's original content; the keyboard holder was appended after it, so
        // this is the content's Y, which the presenter can shift.
        return rootView.getChildAt(0).getY();
    }

    @Override
    public void setRootLayoutY(float value) {
        final ViewGroup rootView = (ViewGroup) getRootView();
        rootView.getChildAt(0).setY(value);
    }

    @Override
    public void setCursor(int index) {
        try {
            // setSelection throws for an index past the text, so the cursor falls back to the
            // start: index 5 on "123" lands at 0.
            onFocusEditText.setSelection(index);
        } catch (Exception e) {
            onFocusEditText.setSelection(0);
        }
    }

    @Override
    public void setText(String pan) {
        // Replaces the focused field's text, which fires that field's TextWatcher.
        onFocusEditText.setText(pan);
    }

    @Override
    public void disableSoftKeyboard() {
        // disable soft keyboard for editText
        panInputEditText.setShowSoftInputOnFocus(false);
        // With this off, focusing a field no longer opens the system keyboard, leaving input to
        // the in-app one.
        expiryInputEditText.setShowSoftInputOnFocus(false);
        cvvInputEditText.setShowSoftInputOnFocus(false);

        // Also hides a system keyboard that is already showing for the focused field.
        if (onFocusEditText != null)
            imm.hideSoftInputFromWindow(onFocusEditText.getWindowToken(), 0);
    }

    @Override
    public boolean isShakeOnError() {
        // Shake on error is on unless the XML attribute turns it off.
        return attributes.getBoolean(R.styleable.CardFormView_enableShakeAnimation, true);
    }

    @Override
    public void hideKeyboard() {
        // GONE rather than INVISIBLE, so the hidden keyboard takes up no layout space.
        keyboardLayout.setVisibility(GONE);
    }

    @Override
    public void displayKeyboard() {
        keyboardLayout.setVisibility(VISIBLE);
    }

    @Override
    public LinearLayout getKeyboardLayout() {
        return this.keyboardLayout;
    }

    @Override
    public void setKeyboardPosition(float x, float y) {
        // Coordinates are relative to the root view the holder was added to.
        this.keyboardLayout.setX(x);
        this.keyboardLayout.setY(y);
    }

    /**
     * Changes only icons set from now on; an icon already shown keeps its bounds.
     */
    protected void setIMAGE_SIZE(int IMAGE_SIZE) {
        this.IMAGE_SIZE = IMAGE_SIZE;
    }
}
