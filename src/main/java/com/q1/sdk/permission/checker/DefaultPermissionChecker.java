/*
 * Reports whether all the given permissions are granted, checking each through
 * AndroidPermissionRequest and stopping at the first one that is not.
 */
package com.q1.sdk.permission.checker;

import android.content.Context;

import com.q1.sdk.permission.request.AndroidPermissionRequest;

/**
 * True when every permission is granted to the context.
 */
public class DefaultPermissionChecker implements PermissionChecker {
    @Override
    public boolean hasPermissions(Context context, String... permissions) {
        AndroidPermissionRequest request = new AndroidPermissionRequest(context);
        for (String permission : permissions) {
            if (!request.isGranted(permission)) {
                return false;
            }
        }
        // When no permissions are passed the loop never runs, so the answer is true.
        return true;
    }
}
