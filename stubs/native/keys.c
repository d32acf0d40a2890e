/*
 * Stand-in for the app's native "keys" library (System.loadLibrary("keys") in AcquistoHelper,
 * PurchaseFragment and RenewalPaymentFragment). The real one's values are hidden on purpose: this
 * one holds no key and decodes nothing. Each native method of AcquistoHelper returns the
 * environment variable that a run sets, or "" when it is unset.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux keys.c -o libkeys.so
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_it_genova_amt_app_helpers_AcquistoHelper_getKey(JNIEnv *env, jclass c) {
    return setting(env, "XPAY_SECRET_KEY");
}

JNIEXPORT jstring JNICALL Java_it_genova_amt_app_helpers_AcquistoHelper_getAlias(JNIEnv *env, jclass c) {
    return setting(env, "XPAY_ALIAS");
}

JNIEXPORT jstring JNICALL Java_it_genova_amt_app_helpers_AcquistoHelper_getMerchantID(JNIEnv *env, jclass c) {
    return setting(env, "GPAY_MERCHANT_ID");
}
