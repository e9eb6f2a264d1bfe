/*
 * A lazily created singleton that must get init before pay, because init creates the billing
 * service every other step uses. pay opens the store's buy screen, and the host must pass the
 * result to handleActivityResult. A failed or cancelled screen goes to fail; otherwise the
 * purchase data and signature are sent to ServerApi for verification. Verification success leads
 * to consume, which reports to both the Google and the pay callbacks, and each failure path goes
 * through fail.
 */
package com.q1.sdk.pay.google;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.pay.google.billing.IabResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play purchase: buy screen, verification at the server, then consume. A purchase the
 * server refuses stays owned (not consumed).
 */
public class GooglePayHelper {
    public static final int REQUEST_CODE = 10001;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile GooglePayHelper instance;
    private PlayBillingService billingService;
    private boolean setup;

    private GooglePayHelper() {
    }

    public static GooglePayHelper getInstance() {
        if (instance == null) {
            synchronized (GooglePayHelper.class) {
                if (instance == null) {
                    instance = new GooglePayHelper();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        billingService = new PlayBillingService(activity);
        // setup is true only when the "inapp" type answers OK; any other answer leaves it false.
        setup = billingService.isBillingSupported("inapp") == PlayBillingService.OK;
    }

    public boolean isSetup() {
        return setup;
    }

    /**
     * Arguments by position as SdkInternal passes them: the Play product is productId and the
     * developer payload the sixth string.
     */
    public void pay(Activity activity, String serverId, String productId, String price, String roleId,
                    String ext, String payload, String currency) {
        Logger.debug("GooglePayHelper pay " + productId + " " + currency);
        activity.startActivityForResult(billingService.getBuyIntent(productId, "inapp", payload), REQUEST_CODE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing data counts as -1002. Data without a response code extra counts as OK and is
        // then checked against resultCode.
        int response = data == null ? -1002 : data.getIntExtra(PlayBillingService.RESPONSE_CODE, PlayBillingService.OK);
        // The store said OK but the screen did not return RESULT_OK, so the purchase is treated as
        // cancelled by the user.
        if (response == PlayBillingService.OK && resultCode != Activity.RESULT_OK) {
            response = PlayBillingService.USER_CANCELED;
        }
        if (response != PlayBillingService.OK) {
            fail(response, new IabResult(response, "Purchase failed").getMessage());
            return;
        }
        final String purchaseData = data.getStringExtra(PlayBillingService.PURCHASE_DATA);
        String signature = data.getStringExtra(PlayBillingService.DATA_SIGNATURE);
        // The game hears of the purchase data and signature before the server has checked them.
        CallbackDispatcher.getInstance().notifyGooglePayFinish(purchaseData, signature);
        // The RequestHandler is created inline and kept nowhere, so nothing here can cancel
        // delivery of the verification reply.
        ServerApi.verifyGooglePurchase(purchaseData, signature, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                consume(purchaseData);
            }

            @Override
            public void onFailure(int code, int msgId) {
                fail(code, SdkInternal.getInstance().getResourceString(msgId));
            }
        }, new RequestHandler());
    }

    private void consume(String purchaseData) {
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            // A purchase without purchaseToken passes an empty token to consumePurchase.
            String token = purchase.optString("purchaseToken");
            int response = billingService.consumePurchase(token);
            if (response == PlayBillingService.OK) {
                CallbackDispatcher.getInstance().notifyGooglePaySuccess(purchase.optString("productId"), token);
                int respId = ResourceUtil.getStringId("Q1_Resp_PayOrderConfirm_1");
                // Success is reported to the pay callback with code 1 and the text of
                // Q1_Resp_PayOrderConfirm_1.
                CallbackDispatcher.getInstance().notifyPayResponse(1, SdkInternal.getInstance().getResourceString(respId));
            } else {
                fail(response, new IabResult(response, "Error consuming").getMessage());
            }
        } catch (JSONException e) {
            // Unparsable purchase data is only printed, and no callback hears of it.
            e.printStackTrace();
        }
    }

    /**
     * Both the Google pay callback and the game's pay callback hear a failure.
     */
    private void fail(int code, String message) {
        CallbackDispatcher.getInstance().notifyGooglePayFailure(code, message);
        CallbackDispatcher.getInstance().notifyPayError(code, message);
    }
}
