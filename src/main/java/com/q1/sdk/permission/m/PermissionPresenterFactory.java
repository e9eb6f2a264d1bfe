/*
 * Gives PresenterProvider a factory building one new PermissionPresenter per PermissionRequest,
 * typed as PermissionView.
 */
package com.q1.sdk.permission.m;

import com.q1.sdk.permission.request.PermissionRequest;

public class PermissionPresenterFactory implements PresenterProvider.PresenterFactory {
    @Override
    public PermissionView create(PermissionRequest request) {
        return new PermissionPresenter(request);
    }

}
