package com.q1.sdk.permission;

import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.permission.m.PermissionPresenterFactory;
import com.q1.sdk.permission.m.PresenterProvider;
import com.q1.sdk.permission.request.PermissionRequest;

/**
 * Built by PermissionHelper.request: names the permission, then start asks for it through the
 * presenter and reports the outcome to the callback.
 */
public class PermissionRequestBuilder {
    private final PermissionRequest request;
    private String permission;

    public PermissionRequestBuilder(PermissionRequest request) {
        this.request = request;
    }

    public PermissionRequestBuilder permission(String permission) {
        this.permission = permission;
        return this;
    }

    public void start(IQ1PermissionCallback callback) {
        new PresenterProvider(new PermissionPresenterFactory()).get(request).request(permission, callback);
    }
}
