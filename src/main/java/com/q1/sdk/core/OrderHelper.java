/*
 * Runs market pay in two halves: pay asks the server for an order and, on success, opens the pay
 * screen for a result under REQUEST_CODE; onActivityResult then takes that result and reports it
 * to the server. Every outcome reaches the game through CallbackDispatcher as a pay response or a
 * pay error. The single instance is made lazily with double-checked locking.
 */
package com.q1.sdk.core;

import android.app.Activity;
import android.content.Intent;

import com.mycard.pay.MyCardPay;
import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;

import org.json.JSONObject;

/**
 * Market pay (pay type 2, bank "mycard"): order at the server, the market pay screen, then its
 * result reported to the server.
 */
public class OrderHelper {
    /**
     * Tags the pay screen's activity result so onActivityResult can pick it out.
     */
    private static final int REQUEST_CODE = 9001;
    /**
     * volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile OrderHelper instance;

    private OrderHelper() {
    }

    public static OrderHelper getInstance() {
        if (instance == null) {
            synchronized (OrderHelper.class) {
                if (instance == null) {
                    instance = new OrderHelper();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        Logger.debug("OrderHelper ready for " + activity);
    }

    /**
     * Arguments by position as SdkInternal passes them; the same positions reach submitOrder.
     */
    public void pay(String serverId, String userId, final String money, final String orderItem, String orderNo,
                    String orderSign, final String currency) {
        // Pay type 2 goes first; the other arguments follow in the order pay received them.
        ServerApi.submitOrder(2, currency, serverId, userId, money, orderItem, orderNo, orderSign, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The server's order id from the reply keys the pay screen.
                Intent intent = MyCardPay.getPayIntent(json.optString("orderid"), orderItem, money, currency);
                // Started on the SDK's current activity, so the result comes back through that
                // activity's onActivityResult.
                SdkInternal.getInstance().getActivity().startActivityForResult(intent, REQUEST_CODE);
            }

            @Override
            public void onFailure(int code, int msgId) {
                // The failure's message id is turned into text before it reaches the game.
                CallbackDispatcher.getInstance().notifyPayError(code, SdkInternal.getInstance().getResourceString(msgId));
            }
        }, new RequestHandler());
    }

    /**
     * Every activity result but Google sign-in's arrives here; only the market pay screen's is used.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // A cancelled or failed pay screen reports 1003 without asking the server.
        if (resultCode != Activity.RESULT_OK) {
            CallbackDispatcher.getInstance().notifyPayError(1003, ResourceUtil.getString("Q1_Pay_Fail"));
            return;
        }
        // Only a RESULT_OK result is sent on for the server to confirm; its success is reported as
        // 1001.
        ServerApi.reportPayResult(data.getStringExtra(MyCardPay.EXTRA_RESULT), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                CallbackDispatcher.getInstance().notifyPayResponse(1001, ResourceUtil.getString("Q1_Pay_Success"));
            }

            @Override
            public void onFailure(int code, int msgId) {
                CallbackDispatcher.getInstance().notifyPayError(code, SdkInternal.getInstance().getResourceString(msgId));
            }
        }, new RequestHandler());
    }
}
