// Stand-in for the Google Play store's in-app billing service and buy screen (not the real Play store).
// The buy screen answers unpaid (user cancelled) unless a test called payNext(); a paid purchase is
// owned (kept in this device's prefs) until consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayBillingService {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static boolean payNext;
    private final SharedPreferences owned;

    public PlayBillingService(Context context) {
        owned = context.getSharedPreferences("standin_play_owned", Context.MODE_PRIVATE);
    }

    public int isBillingSupported(String type) {
        return OK;
    }

    public Intent getBuyIntent(String sku, String type, String payload) {
        return new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", payload);
    }

    public int consumePurchase(String token) {
        if (!owned.contains(token)) {
            return ITEM_NOT_OWNED;
        }
        owned.edit().remove(token).commit();
        return OK;
    }

    /** A test's own call: the next buy screen is paid. */
    public static void payNext() {
        payNext = true;
    }

    /** What the buy screen started with buyIntent returns to the game. */
    public static Instrumentation.ActivityResult answer(Context context, Intent buyIntent) {
        if (!payNext) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, USER_CANCELED));
        }
        payNext = false;
        String token = UUID.randomUUID().toString();
        String data = new JSONObject(Map.of("orderId", "GPA." + token.substring(0, 8),
                "productId", buyIntent.getStringExtra("sku"), "purchaseToken", token,
                "developerPayload", String.valueOf(buyIntent.getStringExtra("payload")))).toString();
        new PlayBillingService(context).owned.edit().putString(token, data).commit();
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, OK)
                .putExtra(PURCHASE_DATA, data).putExtra(DATA_SIGNATURE, sign(data)));
    }

    /** Base64 of the SHA-256 of the data. */
    public static String sign(String data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
