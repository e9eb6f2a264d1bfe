/*
 * startConnection must come first, because it creates the PurchaseClient that every other call
 * uses; calling them before would hit a null client. The connection result is reported later on
 * the main thread. The support check, query and consume call the client directly and answer their
 * listener synchronously on the calling thread. A purchase starts in launchPurchaseFlow and
 * completes when the host activity forwards its result to onActivityResult, which reports to the
 * listener stored at launch. Errors carry the PurchaseClient code and its message text.
 */
package com.q1.sdk.pay.onestore.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.onestore.iap.PurchaseClient;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.SdkInternal;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's side of ONE store billing: connection, support check, purchase flow (request code
 * 1024), query of owned purchases and consume.
 */
public class OneStoreBilling {
    private static final int REQUEST_CODE = 1024;
    private final Context context;
    /**
     * Bound to the main looper, so posted work runs on the main thread whichever thread starts the
     * connection.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchaseClient client;
    private PurchaseListener purchaseListener;

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener {
        void onSuccess();

        void onError(int code, String msg);
    }

    public interface PurchaseListener {
        void onSuccess(String productId, String purchaseData, String purchaseSignature);

        void onError(int code, String msg);
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<String> purchaseDataList, List<String> signatureList);

        void onError(int code, String msg);
    }

    public interface ConsumeListener {
        void onSuccess(String purchaseId);

        void onError(int code, String msg);
    }

    public OneStoreBilling(Context context) {
        this.context = context;
    }

    /**
     * The listener is told on the main thread, as a service binding would.
     */
    public void startConnection(final ConnectionListener listener) {
        // client is set before connect runs, so it is non-null right after this call but not yet
        // connected; onConnected is the signal that it is ready.
        client = new PurchaseClient(context);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int code = client.connect();
                Logger.debug("OneStoreBilling connect: " + code);
                if (code == PurchaseClient.OK) {
                    listener.onConnected();
                } else {
                    // Any non-OK connect code ends in onDisconnected, not only a lost link.
                    listener.onDisconnected();
                }
            }
        });
    }

    public void reconnect(ConnectionListener listener) {
        // Builds a new client instead of reusing the old one.
        startConnection(listener);
    }

    public void checkBillingSupported(BillingSupportedListener listener) {
        int code = client.isBillingSupported();
        if (code == PurchaseClient.OK) {
            listener.onSuccess();
        } else {
            listener.onError(code, PurchaseClient.message(code));
        }
    }

    public void launchUpdateOrInstallFlow() {
        SdkInternal.getInstance().getActivity().startActivity(client.getUpdateOrInstallIntent());
    }

    public void launchPurchaseFlow(String type, String name, String devPayload, PurchaseListener listener) {
        // Only one listener is held. A second launch before the first result replaces it, so that
        // first result goes to the newer listener.
        purchaseListener = listener;
        Intent intent = client.getPurchaseIntent(name, type, devPayload);
        SdkInternal.getInstance().getActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing data and a missing response code both count as USER_CANCELED.
        int code = data == null ? PurchaseClient.USER_CANCELED : data.getIntExtra(PurchaseClient.RESPONSE_CODE, PurchaseClient.USER_CANCELED);
        // Success needs both RESULT_OK and an OK code; an OK code with any other resultCode goes
        // to onError.
        if (resultCode == Activity.RESULT_OK && code == PurchaseClient.OK) {
            purchaseListener.onSuccess(data.getStringExtra(PurchaseClient.PRODUCT_ID),
                    data.getStringExtra(PurchaseClient.PURCHASE_DATA), data.getStringExtra(PurchaseClient.SIGNATURE));
        } else {
            purchaseListener.onError(code, PurchaseClient.message(code));
        }
    }

    public void queryPurchases(QueryPurchaseListener listener) {
        List<String> dataList = new ArrayList<>();
        List<String> signatureList = new ArrayList<>();
        // The client fills the two lists in place, and the listener receives them as filled.
        int code = client.queryPurchases(dataList, signatureList);
        if (code == PurchaseClient.OK) {
            listener.onSuccess(dataList, signatureList);
        } else {
            listener.onError(code, PurchaseClient.message(code));
        }
    }

    public void consume(String purchaseId, ConsumeListener listener) {
        int code = client.consume(purchaseId);
        if (code == PurchaseClient.OK) {
            listener.onSuccess(purchaseId);
        } else {
            listener.onError(code, PurchaseClient.message(code));
        }
    }
}
