/*
 * Static helpers for Android runtime permissions: starting a request builder, testing whether any
 * permission in a list is denied, checking permissions through one shared checker, and building a
 * Uri for a file.
 */
package com.q1.sdk.permission;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.q1.sdk.permission.checker.DefaultPermissionChecker;
import com.q1.sdk.permission.checker.PermissionChecker;
import com.q1.sdk.permission.request.AndroidPermissionRequest;
import com.q1.sdk.permission.request.PermissionRequest;

import java.io.File;
import java.util.List;

/**
 * 权限辅助类
 */

public class PermissionHelper {

    private static final PermissionChecker checker = new DefaultPermissionChecker();

    public static PermissionRequestBuilder request(Context context) {
        PermissionRequest request = new AndroidPermissionRequest(context);
        return new PermissionRequestBuilder(request);
    }

    public static boolean anyDenied(Context context, List<String> permissions) {
        PermissionRequest request = new AndroidPermissionRequest(context);
        return checkAnyDenied(request, permissions);
    }

    /**
     * Stops at the first permission that is not granted; an empty list returns false.
     */
    private static boolean checkAnyDenied(PermissionRequest request, List<String> permissions) {
        for (String permission : permissions) {
            if (!request.isGranted(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the shared `DefaultPermissionChecker` instead of the per-call
     * `AndroidPermissionRequest` that `anyDenied` uses.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        return checker.hasPermissions(context, permissions);
    }

    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileUriProvider.getUriForFile(context, context.getPackageName() + ".file.path.share", file);
        }
        return Uri.fromFile(file);
    }

}
