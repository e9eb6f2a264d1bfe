// Stand-in for the ONE store in-app purchase service and purchase screen (not the real ONE store SDK).
// The service is reached over the network (none -> unavailable). The purchase screen answers unpaid
// (user cancelled) unless a test called payNext(); a paid purchase is owned (kept in this device's
// prefs) until consumed.
package com.onestore.iap;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.android.vending.billing.PlayBillingService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PurchaseClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "responseCode";
    public static final String PRODUCT_ID = "productId";
    public static final String PURCHASE_DATA = "purchaseData";
    public static final String SIGNATURE = "purchaseSignature";
    private static boolean payNext;
    private final Context context;
    private final SharedPreferences owned;

    public PurchaseClient(Context context) {
        this.context = context;
        owned = context.getSharedPreferences("standin_onestore_owned", Context.MODE_PRIVATE);
    }

    public int connect() {
        return isBillingSupported();
    }

    public int isBillingSupported() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() ? OK : SERVICE_UNAVAILABLE;
    }

    public static String message(int code) {
        switch (code) {
            case OK: return "OK";
            case USER_CANCELED: return "User canceled";
            case SERVICE_UNAVAILABLE: return "ONE store service unavailable";
            case ITEM_NOT_OWNED: return "Item not owned";
            default: return "Error " + code;
        }
    }

    public Intent getPurchaseIntent(String productId, String type, String payload) {
        return new Intent("com.onestore.iap.PURCHASE").putExtra(PRODUCT_ID, productId).putExtra("type", type)
                .putExtra("payload", payload);
    }

    public Intent getUpdateOrInstallIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/install"));
    }

    /** Fills the owned purchases' data and signatures, paired by index. */
    public int queryPurchases(List<String> dataList, List<String> signatureList) {
        for (Object data : owned.getAll().values()) {
            dataList.add((String) data);
            signatureList.add(PlayBillingService.sign((String) data));
        }
        return OK;
    }

    public int consume(String purchaseId) {
        if (!owned.contains(purchaseId)) {
            return ITEM_NOT_OWNED;
        }
        owned.edit().remove(purchaseId).commit();
        return OK;
    }

    /** A test's own call: the next purchase screen is paid. */
    public static void payNext() {
        payNext = true;
    }

    /** What the purchase screen started with purchaseIntent returns to the game. */
    public static Instrumentation.ActivityResult answer(Context context, Intent purchaseIntent) {
        if (!payNext) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, USER_CANCELED));
        }
        payNext = false;
        String purchaseId = UUID.randomUUID().toString();
        String productId = purchaseIntent.getStringExtra(PRODUCT_ID);
        String data = new JSONObject(Map.of("orderId", "OS." + purchaseId.substring(0, 8), "productId", productId,
                "purchaseId", purchaseId, "developerPayload", purchaseIntent.getStringExtra("payload"))).toString();
        new PurchaseClient(context).owned.edit().putString(purchaseId, data).commit();
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, OK)
                .putExtra(PRODUCT_ID, productId).putExtra(PURCHASE_DATA, data).putExtra(SIGNATURE, PlayBillingService.sign(data)));
    }
}
