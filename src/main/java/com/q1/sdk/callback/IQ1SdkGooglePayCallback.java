package com.q1.sdk.callback;

/**
 * Gets the purchase data and its signature once Google Play has charged the player.
 */
public interface IQ1SdkGooglePayCallback {

    void onFinish(String purchaseData, String signature);
}
