/*
 * Holds the SDK's result listeners for login, sharing, pay and two Google Play pay channels, and
 * passes each result on to them. Code inside this package registers a listener through the
 * package-private setters, and each setter replaces whatever listener was there. Any code can then
 * call the public notify methods to reach that listener. The listener sets are copy-on-write, so a
 * notify loop walks a snapshot, and a listener swapped in during dispatch sees only later results.
 * When no listener is registered, a notify call does nothing.
 */
package com.q1.sdk.core;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkGooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1UserInfo;

import java.util.concurrent.CopyOnWriteArraySet;

public final class CallbackDispatcher {

    /**
     * Volatile so that the double-checked creation in getInstance hands a fully built object to
     * threads that skip the lock.
     */
    private static volatile CallbackDispatcher instance;


    /**
     * Guards the clear-then-add in setLoginCallback and setShareCallback, so these two setters
     * never interleave.
     */
    private Object loginLock = new Object();

    /**
     * Guards the clear-then-add in setPayCallback and setGooglePayCallback.
     */
    private Object payLock = new Object();

    /**
     * Each listener set is emptied before the new listener is added, so it holds zero or one
     * element. The copy-on-write type is what lets the notify methods iterate without locking.
     */
    private CopyOnWriteArraySet<IQ1SdkLoginCallback> loginCallbacks = new CopyOnWriteArraySet<>();

    private CopyOnWriteArraySet<IQ1SdkShareCallback> shareCallbacks = new CopyOnWriteArraySet<>();

    private CopyOnWriteArraySet<IQ1SdkPayCallback> payCallbacks = new CopyOnWriteArraySet<>();

    //google play
    private CopyOnWriteArraySet<IQ1SdkGooglePayCallback> sdkGooglePayCallbacks = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<IQ1GooglePayCallback> googlePayCallbacks = new CopyOnWriteArraySet<>();

    private CallbackDispatcher() {
    }

    public static CallbackDispatcher getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (CallbackDispatcher.class) {
                if (instance == null) {
                    instance = new CallbackDispatcher();
                }
            }
        }
        return instance;
    }


    /**
     * set login callback listener
     *
     * @param loginCallback callback listener
     */
    void setLoginCallback(IQ1SdkLoginCallback loginCallback) {
        // Replaces the login listener. The set is cleared first, so after this call it holds only
        // the given listener, or nothing when the argument is null.
        synchronized (loginLock) {
            loginCallbacks.clear();
            if (loginCallback != null && !loginCallbacks.contains(loginCallback)) {
                loginCallbacks.add(loginCallback);
            }
        }
    }

    /**
     * Follows the same replace rule as the login setter, so a null argument leaves no pay
     * listener.
     */
    void setPayCallback(IQ1SdkPayCallback payCallback) {
        synchronized (payLock) {
            payCallbacks.clear();
            if (payCallback != null && !payCallbacks.contains(payCallback)) {
                payCallbacks.add(payCallback);
            }
        }
    }

    void setShareCallback(IQ1SdkShareCallback callback) {
        synchronized (loginLock) {
            shareCallbacks.clear();
            if (callback != null && !shareCallbacks.contains(callback)) {
                shareCallbacks.add(callback);
            }
        }
    }


    //google play
    void setSdkGooglePayCallback(IQ1SdkGooglePayCallback googlePayCallback) {
        // Locks on the set itself rather than on a shared lock object. A null argument again just
        // clears the listener.
        synchronized (sdkGooglePayCallbacks) {
            sdkGooglePayCallbacks.clear();
            if (googlePayCallback != null && !sdkGooglePayCallbacks.contains(googlePayCallback)) {
                sdkGooglePayCallbacks.add(googlePayCallback);
            }
        }
    }

    void setGooglePayCallback(IQ1GooglePayCallback googlePayCallback) {
        synchronized (payLock) {
            googlePayCallbacks.clear();
            if (googlePayCallback != null && !googlePayCallbacks.contains(googlePayCallback)) {
                googlePayCallbacks.add(googlePayCallback);
            }
        }
    }


    /**
     * Iterates without a lock. The copy-on-write set gives the loop a snapshot, so a setter
     * running at the same time cannot cause a concurrent modification error.
     */
    public void notifyLogin(Q1UserInfo userInfo) {
        for (IQ1SdkLoginCallback cb : loginCallbacks) {
            cb.onLogin(userInfo);
        }
    }

    public void notifyLoginError(int errorCode, String msg) {
        for (IQ1SdkLoginCallback cb : loginCallbacks) {
            cb.onError(errorCode, msg);
        }
    }

    /**
     * Takes a string resource id instead of text and resolves it through the SDK's stored context
     * inside the loop, once per listener. An id that is not a string resource makes getString
     * throw before that listener is called.
     */
    public void notifyLoginErrorResource(int errorCode, int msgResId) {
        for (IQ1SdkLoginCallback cb : loginCallbacks) {
            String msg = SdkInternal.getInstance().getContext().getString(msgResId);
            cb.onError(errorCode, msg);
        }
    }


    public void notifyPayResponse(int code, String message) {
        for (IQ1SdkPayCallback cb : payCallbacks) {
            cb.onResponse(code, message);
        }
    }

    public void notifyPayError(int statusCode, String msg) {
        for (IQ1SdkPayCallback cb : payCallbacks) {
            cb.onErrorResponse(statusCode, msg);
        }
    }


    public void notifyShareSuccess() {
        for (IQ1SdkShareCallback cb : shareCallbacks) {
            cb.onShareSuccess();
        }
    }

    public void notifyShareFailure(int code, String msg) {
        for (IQ1SdkShareCallback cb : shareCallbacks) {
            cb.onShareFailure(code, msg);
        }
    }

    /**
     * Feeds the IQ1SdkGooglePayCallback set, which is separate from the IQ1GooglePayCallback set
     * used by the success and failure methods below, so each channel reaches only its own
     * listener.
     */
    public void notifyGooglePayFinish(String base64data, String signData) {
        for (IQ1SdkGooglePayCallback cb : sdkGooglePayCallbacks) {
            cb.onFinish(base64data, signData);
        }
    }

    public void notifyGooglePaySuccess(String sku, String token) {
        for (IQ1GooglePayCallback cb : googlePayCallbacks) {
            cb.onSuccess(sku, token);
        }
    }

    public void notifyGooglePayFailure(int failureCode, String msg) {
        for (IQ1GooglePayCallback cb : googlePayCallbacks) {
            cb.onFailure(failureCode, msg);
        }
    }


}
