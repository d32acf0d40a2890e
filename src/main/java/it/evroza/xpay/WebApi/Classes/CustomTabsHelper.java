package it.evroza.xpay.WebApi.Classes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

class CustomTabsHelper {

    /**
     * The browser to open Custom Tabs in: the default one if it supports them, else the first
     * installed one that does; null when none does.
     */
    static String getPackageNameToUse(Context context) {
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return CustomTabsClient.getPackageName(context, packages);
    }
}
