package it.evroza.xpay;

import android.content.Context;
import android.os.Build;

import it.evroza.xpay.Models.WebApi.Config.MacConfig;
import it.evroza.xpay.Utils.CardFormat;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;

import java.io.File;
import java.util.HashMap;

/**
 * Entry point of the library: keeps the MAC settings for the secret key and the card formats, and
 * refuses to run on a rooted device.
 */
public class XPay {

    public static MacConfig macConfig;

    public static HashMap<String, CardFormat> cardConfig = new HashMap<>();

    public it.evroza.xpay.WebApi.Classes.HostedPayments HostedPayments;

    public XPay(Context context, String secretKey) throws DeviceRootedException {
        if (isDeviceRooted()) {
            throw new DeviceRootedException();
        }
        macConfig = new MacConfig(secretKey);
        HostedPayments = new it.evroza.xpay.WebApi.Classes.HostedPayments(context);
    }

    private static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
