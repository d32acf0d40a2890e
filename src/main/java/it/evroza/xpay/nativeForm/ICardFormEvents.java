package it.evroza.xpay.nativeForm;

/**
 * Events of the card form's views.
 */
public interface ICardFormEvents {

    interface View {
        /** Screen position (x, y) of the field that has focus. */
        void onSelectedLayout(int x, int y);
    }
}
