package com.q1.sdk.permission.request;

import android.content.Context;

/**
 * Where permissions are checked and asked for.
 */
public interface PermissionRequest {

    Context getContext();

    boolean isGranted(String permission);
}
