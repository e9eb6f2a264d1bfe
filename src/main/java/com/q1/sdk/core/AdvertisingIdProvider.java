package com.q1.sdk.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

/**
 * Reads the device's advertising id from Google Play services. Call it off the main thread.
 */
public class AdvertisingIdProvider {

    public static AdvertisingIdClient.Info get(Context context) throws IOException {
        return AdvertisingIdClient.getAdvertisingIdInfo(context);
    }
}
