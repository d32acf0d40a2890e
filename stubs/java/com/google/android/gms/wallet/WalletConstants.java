// Stand-in for Google Pay's WalletConstants: Google Pay runs in Google Play services, which can't run here.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;
    public static final int ERROR_CODE_BUYER_ACCOUNT_ERROR = 409;
}
