// Stand-in for the market (MyCard) pay screen (not the real MyCard SDK).
// The pay screen answers unpaid (user cancelled) unless a test called payNext(); a paid answer
// carries the pay result as JSON (product, order, trade number, signature).
package com.mycard.pay;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MyCardPay {
    public static final String EXTRA_RESULT = "payResult";
    private static boolean payNext;

    public static Intent getPayIntent(String orderId, String product, String amount, String currency) {
        return new Intent("com.mycard.pay.PAY").putExtra("orderId", orderId).putExtra("product", product)
                .putExtra("amount", amount).putExtra("currency", currency);
    }

    /** A test's own call: the next pay screen is paid. */
    public static void payNext() {
        payNext = true;
    }

    /** What the pay screen started with payIntent returns to the game. */
    public static Instrumentation.ActivityResult answer(Intent payIntent) {
        if (!payNext) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        payNext = false;
        String orderId = payIntent.getStringExtra("orderId");
        String tradeNo = "MC" + UUID.randomUUID().toString().substring(0, 12);
        String result = new JSONObject(Map.of("productId", String.valueOf(payIntent.getStringExtra("product")),
                "orderId", orderId, "tradeNo", tradeNo, "signature", PlayBillingService.sign(orderId + tradeNo))).toString();
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result));
    }
}
