// Stand-in for the Facebook SDK's FacebookSdk (not the real SDK): initialised when the app's manifest
// names a Facebook app id (meta-data com.facebook.sdk.ApplicationId), as the real one needs.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {
    private static Context context;
    private static String applicationId;
    private static boolean initialized;

    public static void sdkInitialize(Context ctx) {
        context = ctx.getApplicationContext();
        applicationId = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get("com.facebook.sdk.ApplicationId") != null) {
                applicationId = String.valueOf(metaData.get("com.facebook.sdk.ApplicationId"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no app id then
        }
        initialized = applicationId != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static Context getApplicationContext() {
        return context;
    }
}
