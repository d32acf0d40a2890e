/*
 * Holds the web service addresses as interface constants. Each one appends the device's language
 * code to a query parameter when the interface is first initialized.
 */
package app.urls;

import android.annotation.SuppressLint;

import java.util.Locale;

public interface ServiceUrls {

    /**
     * Read once at class initialization, so a later locale change leaves every URL below with the
     * old code. The annotation silences the lint check for that.
     */
    @SuppressLint("ConstantLocale")
    String language = Locale.getDefault().getLanguage();
    /**
     * Some endpoints take the language as "locale", others as "lang".
     */
    String messagesUrl          = "https://www.transport.example/site/servizi/app/app_message.php?locale=" + language;
    /**
     * With an Italian default locale, language is "it", so this ends in "geolocpal.php?lang=it".
     */
    String palinaMapUrl         = "https://www.transport.example/site/tpservizi/geolocpal.php?lang=" + language;
    String rivieraMapUrl        = "https://www.transport.example/site/tpservizi/geolocriv.php?lang=" + language;
    String gtpUrl               = "https://www.transport.example/site/tpservizi/gtpnew.php?lang=" + language;
    String highwayWarningsUrl   = "https://www.transport.example/site/tpservizi/CorseAutostradali/homeprecau.php?lang=" + language;
    String ticketOfficesUrl     = "https://www.transport.example/site/servizi/app/app_biglietterie.php?locale=" + language;
    String liftsUrl             = "https://www.transport.example/site/servizi/app/app_ascensori.php?locale=" + language;
    String funicularsUrl        = "https://www.transport.example/site/servizi/app/app_funicolari.php?locale=" + language;
    String ticketPurchaseUrl    = "https://www.transport.example/site/acquista-fgc?locale=" + language;

}
