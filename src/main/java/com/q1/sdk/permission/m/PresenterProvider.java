package com.q1.sdk.permission.m;

import com.q1.sdk.permission.request.PermissionRequest;

/**
 * Gives the view that asks for permissions, made by the factory it is given.
 */
public class PresenterProvider {

    public interface PresenterFactory {
        PermissionView create(PermissionRequest request);
    }

    private final PresenterFactory factory;

    public PresenterProvider(PresenterFactory factory) {
        this.factory = factory;
    }

    public PermissionView get(PermissionRequest request) {
        return factory.create(request);
    }
}
