package it.evroza.xpay.Utils.observable;

import java.util.Observable;

/**
 * A string value that notifies its observers on every set, even when it is unchanged.
 */
public class ObservableString extends Observable {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        setChanged();
        notifyObservers(value);
    }
}
