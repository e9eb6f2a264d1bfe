// Stand-in for the Facebook SDK's ShareDialog (not the real SDK): it shows only through the Facebook app
// (package com.facebook.katana installed on the device). show starts the app's share screen for request
// code 64207; its result Intent reaches the registered callback through the CallbackManager:
// RESULT_CANCELED is a cancel, no data or an "error" extra an error, else success. Without the app,
// show reports an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 64207;

    public enum Mode {
        NATIVE
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    ShareDialog.this.callback.onCancel();
                } else if (data == null || data.hasExtra("error")) {
                    ShareDialog.this.callback.onError(new FacebookException(data == null ? "No share result" : data.getStringExtra("error")));
                } else {
                    ShareDialog.this.callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }

    public boolean canShow(ShareContent content, Mode mode) {
        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void show(ShareContent content) {
        show(content, Mode.NATIVE);
    }

    public void show(ShareContent content, Mode mode) {
        if (!canShow(content, mode)) {
            callback.onError(new FacebookException("Unable to show the content: the Facebook app is not installed"));
            return;
        }
        Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana")
                .putExtras(content.getParams());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
