/*
 * Wraps a billing response code with a readable message; code 0 counts as success and every other
 * code counts as failure.
 */
package com.q1.sdk.pay.google.billing;

/**
 *  支付执行结果
 */
public class IabResult {
    int responseCode;
    String message;

    public IabResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // A null or blank message is replaced by the code's description; otherwise the description
        // is appended, so message "x" gives "x (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseMessages.getResponseDesc(responseCode);
        } else {
            this.message = message + " (response: " + ResponseMessages.getResponseDesc(responseCode) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        // 响应码 0 表示成功
        return responseCode == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
