/*
 * Answers whether a context holds every one of a set of permissions.
 */
package com.q1.sdk.permission.checker;

import android.content.Context;

public interface PermissionChecker {

    boolean hasPermissions(Context context, String... permissions);
}
