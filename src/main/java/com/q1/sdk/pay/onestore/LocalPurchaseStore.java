/*
 * Records live in a private SharedPreferences file keyed by purchase id. Saving under an existing
 * id replaces its record, and remove takes that same id. commit writes synchronously on the
 * calling thread, so a record is on disk when the call returns.
 */
package com.q1.sdk.pay.onestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.q1.sdk.core.SdkInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ONE store purchases kept on the device, by purchase id, until the server has verified them and
 * the store has consumed them. Each record is JSON with purchaseData and purchaseSignature.
 */
public class LocalPurchaseStore {

    private static SharedPreferences prefs() {
        return SdkInternal.getInstance().getContext().getSharedPreferences("q1_onestore_purchases", Context.MODE_PRIVATE);
    }

    public static void saveOrder(String purchaseId, String record) {
        prefs().edit().putString(purchaseId, record).commit();
    }

    public static void savePurchase(String purchaseId, String purchaseData, String purchaseSignature) {
        Map<String, String> record = new HashMap<>();
        record.put("purchaseData", purchaseData);
        record.put("purchaseSignature", purchaseSignature);
        saveOrder(purchaseId, new JSONObject(record).toString());
    }

    public static List<Map<String, String>> getAll() {
        List<Map<String, String>> all = new ArrayList<>();
        // The ids are dropped and the iteration order is unspecified, so the returned list has no
        // order and no way back to a record's key.
        for (Object value : prefs().getAll().values()) {
            try {
                JSONObject record = new JSONObject((String) value);
                Map<String, String> purchase = new HashMap<>();
                purchase.put("purchaseData", record.optString("purchaseData"));
                purchase.put("purchaseSignature", record.optString("purchaseSignature"));
                all.add(purchase);
            } catch (JSONException e) {
                // A record that is not valid JSON is skipped, while a field missing from a valid
                // record comes back as an empty string through optString.
                e.printStackTrace();
            }
        }
        return all;
    }

    public static void remove(String purchaseId) {
        prefs().edit().remove(purchaseId).commit();
    }
}
