// Stand-in for Google Play services' GoogleApiAvailability (not the real library): availability is
// the device's: the package com.google.android.gms installed (and enabled) or not.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reports Play services available when its package is installed and enabled; unlike the real
 * class, it skips the version check, and getErrorDialog ignores requestCode and offers no resolve
 * button.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int code) {
        return code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int code, int requestCode, DialogInterface.OnCancelListener listener) {
        Dialog dialog = new AlertDialog.Builder(activity).setMessage(code == ConnectionResult.SERVICE_MISSING
                ? "Get Google Play services" : "Enable Google Play services").create();
        dialog.setOnCancelListener(listener);
        return dialog;
    }
}
