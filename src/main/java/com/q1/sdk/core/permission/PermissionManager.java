package com.q1.sdk.core.permission;

import android.app.Activity;

import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.core.FacebookHelper;
import com.q1.sdk.core.GoogleLoginHelper;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.UserManager;
import com.q1.sdk.http.ReportManager;
import com.q1.sdk.permission.PermissionHelper;

/**
 * Permission requests and checks for the host activity, logout and the SDK event report.
 */
public class PermissionManager {
    private static volatile PermissionManager instance;

    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }
        return instance;
    }

    private PermissionManager() {

    }

    public void requestPermission(Activity activity, String permission, IQ1PermissionCallback callback) {
        PermissionHelper.request(activity).permission(permission).start(callback);
    }

    public boolean checkPermission(Activity activity, String permission) {
        return PermissionHelper.hasPermissions(activity, permission);
    }

    /**
     * Clears the stored login and signs Google and Facebook out, so the next login shows a page.
     */
    public void logout(Activity activity) {
        Logger.debug("logout from " + activity);
        UserManager.getInstance().clear();
        GoogleLoginHelper.getInstance().clearCache();
        FacebookHelper.getInstance().clearCache();
    }

    public void sendEvent(Activity activity, String event) {
        ReportManager.reportSdkEvent(event);
    }
}
