package com.q1.sdk.permission.m;

import com.q1.sdk.permission.n.PermissionRequest;

public class PermissionPresenterFactory implements PresenterProvider.PresenterFactory {
    @Override
    public PermissionView create(PermissionRequest request) {
        return new PermissionPresenter(request);
    }

}
