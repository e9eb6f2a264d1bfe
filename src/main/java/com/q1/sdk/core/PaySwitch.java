package com.q1.sdk.core;

import org.json.JSONObject;

/**
 * Pay and real-name switches from the server config reply. A field missing from the reply keeps
 * its previous value.
 */
public class PaySwitch {
    private static int payMode;
    private static int realNameMode;

    public static void parse(JSONObject json) {
        payMode = json.optInt("paymode", payMode);
        realNameMode = json.optInt("realname", realNameMode);
    }

    /**
     * 0 none, 1 visitors recharge in a dialog and may bind first, 2 visitors must bind first.
     */
    public static int getPayMode() {
        return payMode;
    }

    /**
     * 0 none, 1 ask, 2 forced.
     */
    public static int getRealNameMode() {
        return realNameMode;
    }
}
