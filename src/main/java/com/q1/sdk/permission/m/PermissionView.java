package com.q1.sdk.permission.m;

import com.q1.sdk.callback.IQ1PermissionCallback;

public interface PermissionView {

    /**
     * Asks for the permission and reports granted or denied to the callback.
     */
    void request(String permission, IQ1PermissionCallback callback);
}
