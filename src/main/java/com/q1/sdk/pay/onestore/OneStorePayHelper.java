/*
 * Runs OneStore in-app purchases end to end and recovers purchases left unfinished. `init` creates
 * the billing client and connects. Each successful connect queries owned purchases, saves them to
 * `LocalPurchaseStore` and verifies every stored record with the server. `pay` confirms billing
 * support, submits an order, then `orderAddListener` launches the purchase flow.
 * `purchaseListener` saves the purchase and verifies it. A verified purchase is consumed by its
 * purchaseId, and a successful consume deletes the local record. `init` must run before `pay`,
 * `restart` or `onActivityResult`, because each of them uses `billingClient`.
 */
package com.q1.sdk.pay.onestore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.RoleTracker;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.pay.onestore.billing.OneStoreBilling;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneStore 支付辅助类
 */

public class OneStorePayHelper {

    public static final String TAG = OneStorePayHelper.class.getSimpleName();

    /**
     * Stays null until `init` runs; `init` replaces it on every call while the listener fields
     * below are reused.
     */
    private OneStoreBilling billingClient;


    /**
     * `volatile` makes the double-checked locking in `getInstance` publish a fully constructed
     * instance.
     */
    private static volatile OneStorePayHelper instance;

    private OneStorePayHelper() {
    }

    public static void restart() {
        Logger.debug(TAG, "restart() called");
        // Reuses the shared connection listener, so a successful reconnect queries and re-verifies
        // purchases again.
        getInstance().billingClient.reconnect(getInstance().connectionListener);
    }

    private void queryPurchases() {
        billingClient.queryPurchases(queryPurchaseListener);
    }


    /**
     * 支付成功后，向服务器验证支付
     */
    private void verifyPurchase(String purchaseData, String purchaseSignature) {
        // The local record is deleted only after consume succeeds. A server failure or a consume
        // error therefore leaves it stored, and it is verified again on the next connect.
        ServerApi.verifyGooglePurchase(purchaseData, purchaseSignature, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {

                try {
                    // `optString` yields "" when purchaseId is missing; a malformed purchaseData
                    // throws instead, is only printed, and skips consume.
                    String token = new JSONObject(purchaseData).optString("purchaseId");
                    billingClient.consume(token, consumeListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.debug("onResponse() called with: json = [" + json + "]");
            }


            @Override
            public void onFailure(int code, int msgId) {
                ToastUtil.show(SdkInternal.getInstance().getResourceString(msgId));
                Logger.debug("onError() called with: code = [" + code + "], msgId = [" + msgId + "]");
            }
        }, new RequestHandler());
    }

    public static OneStorePayHelper getInstance() {
        if (instance == null) {
            synchronized (OneStorePayHelper.class) {
                if (instance == null) {
                    instance = new OneStorePayHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 OneStore 结算客户端并建立连接
     *
     * @param context 上下文
     */
    public void init(Context context) {
        billingClient = new OneStoreBilling(context);
        billingClient.startConnection(connectionListener);
    }

    /**
     * Set by `pay` and read later by `orderAddListener`. A second `pay` before the first order
     * response arrives overwrites both fields.
     */
    private String userId;
    private String orderItem;

    /**
     * 将订单信息添加到服务器 执行成功后调用支付流程
     *
     * @param itemId      商品id
     * @param userId      用户id
     * @param roleId      角色id
     * @param orderParams 订单参数，以 * 分隔
     * @param payExt      支付扩展字段
     * @param sign        签名
     * @param cpOrderNo   CP订单号
     */
    public void pay(String itemId, String userId, String roleId, String orderParams, String payExt, String sign, String cpOrderNo) {

        // The order is submitted to the server only after billing support is confirmed.
        billingClient.checkBillingSupported(new OneStoreBilling.BillingSupportedListener() {
            @Override
            public void onSuccess() {
                Logger.debug("isBillingSupported onSuccess() called");

                OneStorePayHelper.this.userId = userId;
                OneStorePayHelper.this.orderItem = orderParams;

                // The server reply goes to `orderAddListener`, which starts the actual purchase.
                ServerApi.submitOrder(3, cpOrderNo, itemId,
                        userId, roleId, orderParams, payExt, sign, orderAddListener, new RequestHandler());
            }

            @Override
            public void onError(int code, String msg) {
                Logger.debug("isBillingSupported onError() called with: code = [" + code + "], msg = [" + msg + "]");
                // Each unsupported-billing error is handled locally, triggers a reconnect, and is
                // also reported to the game as a pay error.
                handleError(code, msg);
                restart();
                CallbackDispatcher.getInstance().notifyPayError(code, msg);
            }
        });

    }

    private void handleError(int code, String msg) {
        // 错误码 10 时启动更新/安装流程
        if (code == 10) {
            billingClient.launchUpdateOrInstallFlow();
        } else {
            ToastUtil.show(msg);
        }
    }


    /**
     * 将FragmentActivity.onActivityResult回调的事件传入给该方法
     *
     * @param requestCode see FragmentActivity.onActivityResult
     * @param resultCode  see FragmentActivity.onActivityResult
     * @param data        see FragmentActivity.onActivityResult
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        billingClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only `onConnected` acts; disconnects and update errors are only logged.
     */
    private OneStoreBilling.ConnectionListener connectionListener = new OneStoreBilling.ConnectionListener() {
        @Override
        public void onErrorNeedUpdateException() {
            Logger.debug(TAG, "onErrorNeedUpdateException: ");
        }

        @Override
        public void onDisconnected() {
            Logger.debug(TAG, "onDisconnected: ");
        }

        @Override
        public void onConnected() {
            Logger.debug(TAG, "onConnected: ");
            // Each connection starts recovery of purchases that were paid but never consumed.
            queryPurchases();
        }
    };

    /**
     * 支付监听
     */
    private OneStoreBilling.PurchaseListener purchaseListener = new OneStoreBilling.PurchaseListener() {

        @Override
        public void onSuccess(String productId, String purchaseData, String purchaseSignature) {
            Logger.debug("mPurchaseListener() called with: productId = [" + productId + "], purchaseData = [" + purchaseData + "], purchaseSignature = [" + purchaseSignature + "]");
            try {
                JSONObject purchaseRecord = new JSONObject();
                purchaseRecord.put("purchaseData", purchaseData);
                purchaseRecord.put("purchaseSignature", purchaseSignature);

                // The record is stored under purchaseId with the keys purchaseData and
                // purchaseSignature. These are the keys the query listener reads back, so a failed
                // verification can be retried later.
                LocalPurchaseStore.saveOrder(new JSONObject(purchaseData).optString("purchaseId"), purchaseRecord.toString());

                int respId = ResourceUtil.getStringId("Q1_Resp_PayOrderConfirm_1");
                // The pay response is reported to the dispatcher before server verification has
                // finished.
                CallbackDispatcher.getInstance().notifyPayResponse(1, SdkInternal.getInstance().getResourceString(respId));


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Verification runs even if saving or notifying threw a `JSONException`.
            verifyPurchase(purchaseData, purchaseSignature);


        }

        @Override
        public void onError(int code, String msg) {
            Logger.debug("mPurchaseListener onError() called with: code = [" + code + "], msg = [" + msg + "]");
            CallbackDispatcher.getInstance().notifyPayError(code, msg);
        }

    };

    /**
     * 查询购买记录的回调
     */
    private OneStoreBilling.QueryPurchaseListener queryPurchaseListener = new OneStoreBilling.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<String> purchaseDataList, List<String> signatureList) {
            Logger.debug(TAG, "mQueryPurchaseListener() called with: purchaseDataList = [" + purchaseDataList + "], signatureList = [" + signatureList + "]");
            try {

                // Signatures are paired by index, so signatureList must be at least as long as
                // purchaseDataList. Any exception stops the remaining verifications.
                if (purchaseDataList != null && purchaseDataList.size() > 0) {
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        JSONObject purchase = new JSONObject(purchaseDataList.get(i));
                        LocalPurchaseStore.savePurchase(purchase.optString("purchaseId"), purchaseDataList.get(i), signatureList.get(i));
                    }
                }

                // Verifies every stored record, including purchases saved by `purchaseListener` in
                // earlier sessions that were never consumed.
                List<Map<String, String>> purchasesData = LocalPurchaseStore.getAll();

                // A null result verifies nothing; an empty list has the same effect.
                if (purchasesData == null) return;
                for (Map<String, String> purchases : purchasesData) {
                    verifyPurchase(purchases.get("purchaseData"), purchases.get("purchaseSignature"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(int code, String msg) {
            Logger.debug("mQueryPurchaseListener onError() called with: code = [" + code + "], msg = [" + msg + "]");
        }
    };

    /**
     * 消耗的商品回调
     */
    private OneStoreBilling.ConsumeListener consumeListener = new OneStoreBilling.ConsumeListener() {

        @Override
        public void onSuccess(String purchaseToken) {
            Logger.debug("mConsumeListener() called with: purchaseId = [" + purchaseToken + "]");
            // The token is the purchaseId that `verifyPurchase` passed to consume, which is the
            // same key the record was saved under.
            LocalPurchaseStore.remove(purchaseToken);
        }

        @Override
        public void onError(int code, String msg) {
            // A failed consume keeps the local record, so it is verified and consumed again after
            // the next connect.
            Log.d(TAG, "onError() called with: code = [" + code + "], msg = [" + msg + "]");

        }
    };


    /**
     * Handles the server reply to `submitOrder`. On success it builds the developer payload and
     * launches the OneStore purchase. On failure it reports a pay error.
     */
    ApiCallback orderAddListener = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject jsonObj) {
            Log.i("Rowan", "MOrderAdd: " + jsonObj.toString());

            // A missing orderid becomes "", and the purchase still launches with it.
            String orderid = jsonObj.optString("orderid", "");

            JSONObject devPayload;
            try {
                devPayload = new JSONObject();
                devPayload.put("orderid", orderid);
                devPayload.put("userid", userId);
                // A role id of 0 still proceeds: actorid becomes "1000" + 0 = "10000" and a
                // warning toast is shown.
                if (RoleTracker.getRoleId() == 0) {
                    devPayload.put("actorid", "1000" + RoleTracker.getRoleId());
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "RoleID is null,Please called Q1PlatformSDK.userEvent()", Toast.LENGTH_LONG).show();
                } else
                    devPayload.put("actorid", RoleTracker.getRoleId() + "");

            } catch (JSONException e1) {
                // If the payload cannot be built, no purchase is launched and no pay error is
                // reported.
                Toast.makeText(SdkInternal.getInstance().getActivity(), "Use of numeric types not available to JSON.", Toast.LENGTH_LONG).show();
                e1.printStackTrace();
                return;
            }

            try {
                // `orderItem` is split on '*'; for "a*b*c*d*e", name is "d" and type is "e". Fewer
                // than five fields, a null `orderItem` or any exception from `launchPurchaseFlow`
                // is rethrown as `IllegalArgumentException`.
                String[] orderItems = orderItem.split("\\*");
                String name = orderItems[3];
                String type = orderItems[4];

                billingClient.launchPurchaseFlow(type, name, devPayload.toString(), purchaseListener);
            } catch (Exception e) {
                throw new IllegalArgumentException("orderItem 参数格式不准确");
            }

        }


        @Override
        public void onFailure(int code, int msgId) {//失败


            Logger.error("Rowan MOrderAdd code: " + code + " //msgId:" + msgId);
            // Codes 2 and 1 get specific toasts and all other codes get a generic one. Every case
            // reports the pay error with the server's message.
            if (code == 2) {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "User account incorrect!", Toast.LENGTH_LONG).show();
            } else if (code == 1) {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "Order signature error", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "The order number failed. Please try again later.", Toast.LENGTH_LONG).show();
            }
            CallbackDispatcher.getInstance().notifyPayError(code, SdkInternal.getInstance().getResourceString(msgId));
        }
    };

}
