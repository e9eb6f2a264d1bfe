package com.q1.sdk.core;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether Google Play services can be used on this device.
 */
public class GoogleServiceChecker {

    public static boolean isAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SdkInternal.getInstance().getContext())
                == ConnectionResult.SUCCESS;
    }
}
