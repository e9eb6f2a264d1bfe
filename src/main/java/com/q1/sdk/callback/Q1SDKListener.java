/*
 * Told of a finished bind, with the account's open info string, its session token.
 */
package com.q1.sdk.callback;

public interface Q1SDKListener {

    void onBindSuccess(String openInfo);
}
