package com.q1.sdk.permission.m;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.permission.request.PermissionRequest;

/**
 * Asks the activity of the request for a permission through a headless fragment, whose
 * onRequestPermissionsResult gives the outcome. A permission already granted (any before Android 6) is granted at once.
 */
public class PermissionPresenter implements PermissionView {
    private final PermissionRequest request;

    public PermissionPresenter(PermissionRequest request) {
        this.request = request;
    }

    @Override
    public void request(String permission, IQ1PermissionCallback callback) {
        if (request.isGranted(permission)) {
            callback.onGranted(permission);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permission = permission;
        fragment.callback = callback;
        Activity activity = (Activity) request.getContext();
        activity.getFragmentManager().beginTransaction().add(fragment, "q1_permission").commitAllowingStateLoss();
        activity.getFragmentManager().executePendingTransactions();
        fragment.requestPermissions(new String[]{permission}, 1);
    }

    public static class RequestFragment extends Fragment {
        String permission;
        IQ1PermissionCallback callback;

        /**
         * An empty answer (the dialog was dismissed) counts as denied.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(permission);
            } else {
                callback.onDenied(permission);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
