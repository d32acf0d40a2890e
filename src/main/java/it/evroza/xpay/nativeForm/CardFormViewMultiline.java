package it.evroza.xpay.nativeForm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import it.evroza.xpay.R;

/**
 * The card form with PAN, expiry and CVV one below the other.
 */
public class CardFormViewMultiline extends CardFormView {

    public CardFormViewMultiline(Context context) {
        super(context);
    }

    public CardFormViewMultiline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.card_form_view_multiline, this, true);
    }
}
