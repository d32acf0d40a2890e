/*
 * Base for the web-API groups: it holds the context, target environment and timeout that each
 * request call reads, and it maps environments to the static base domain that every instance
 * shares.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;
import android.os.Parcel;

import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;

abstract public class BaseManagement {

    protected Context context;
    protected EnvironmentUtils.Environment selectedEnvironment = EnvironmentUtils.Environment.PROD;
    protected int timeout = 30000;

    protected BaseManagement(Context context) {
        this.context = context;
    }

    /**
     * Writes a static field, so it changes the domain for all instances; a later setEnvironment
     * call overwrites it.
     */
    public void setDomain(String domain) {
        APIUrls.BASE_DOMAIN = domain;
    }

    public void setEnvironment(EnvironmentUtils.Environment selectedEnvironment) {
        this.selectedEnvironment = selectedEnvironment;

        // TEST and INTEG set the same host.
        switch (this.selectedEnvironment) {
            case COLL:
                APIUrls.BASE_DOMAIN = "https://coll-ecommerce.payments.example";
                break;
            case TEST:
                APIUrls.BASE_DOMAIN = "https://int-ecommerce.payments.example";
                break;
            case INTEG:
                APIUrls.BASE_DOMAIN = "https://int-ecommerce.payments.example";
                break;
            case PROD:
                APIUrls.BASE_DOMAIN = "https://ecommerce.payments.example";
                break;
        }
    }

	public void setTimeout(int timeout) { this.timeout = timeout; }

    /**
     * Leaves context null and the other fields at their defaults.
     */
    protected BaseManagement(Parcel parcel) {}

}
