package com.q1.sdk.callback;

/**
 * Outcome of SdkInternal.requestPermission, one call per permission asked for.
 */
public interface IQ1PermissionCallback {

    void onGranted(String permission);

    void onDenied(String permission);
}
