package it.evroza.xpay.Utils.Exceptions;

/**
 * Thrown when a payment is started on a rooted device.
 */
public class DeviceRootedException extends Exception {
    public DeviceRootedException() {
        super("Device is rooted");
    }
}
