/*
 * Wraps a context and checks single permissions against the current process's pid and uid.
 */
package com.q1.sdk.permission.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Checks permissions with the platform's runtime permission state of the given context.
 */
public class AndroidPermissionRequest implements PermissionRequest {
    private final Context context;

    public AndroidPermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isGranted(String permission) {
        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, gives false.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
