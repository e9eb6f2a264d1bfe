// Stand-in for Google Play services' AdvertisingIdClient (not the real library): the device's ad id,
// made once and kept in shared preferences here (Play services keeps it on a real device). As the real
// one, it refuses the main thread and fails when Play services is missing.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services not available");
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
        String id = prefs.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adid", id).apply();
        }
        return new Info(id);
    }
}
