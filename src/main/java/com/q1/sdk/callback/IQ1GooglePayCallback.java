/*
 * Reports a purchase result: a SKU and token on success, else a code and message.
 */
package com.q1.sdk.callback;

public interface IQ1GooglePayCallback {

    void onSuccess(String sku, String token);

    void onFailure(int code, String msg);
}
