/*
 * Checks the SDK's Facebook share calls and its game-request call. With the Facebook app package
 * installed a share starts a screen for result, 64207 for shareLink, and the result Intent fed to
 * onActivityResult2 decides which ShareRecorder method fires. A missing app or an empty input
 * starts nothing.
 */
package com.q1.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.q1.sdk.TestBase;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Facebook share and invite: the share dialog needs the Facebook app on the device.
 */
public class ShareTest extends TestBase {
    private SdkInternal sdk;
    private final ShareRecorder rec = new ShareRecorder();

    /**
     * code stays null until a failure is reported, which the empty-input case relies on.
     */
    static class ShareRecorder implements IQ1SdkShareCallback {
        boolean success;
        Integer code;
        String msg;

        @Override
        public void onShareSuccess() {
            success = true;
        }

        @Override
        public void onShareFailure(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    @Before
    public void setUpFacebook() {
        meta.putString("com.facebook.sdk.ApplicationId", "123");
        initSdk();
        sdk = SdkInternal.getInstance();
    }

    /**
     * A 4 by 4 bitmap compressed to PNG gives real image bytes; PNG is lossless, so the quality
     * value 100 is ignored.
     */
    private byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Gives the request code of the next started screen, or -1 when none was started.
     */
    private int nextScreen() {
        return SocialLoginTest.nextScreen(activity);
    }

    @Test
    public void shareShowsTheFacebookAppsDialogAndReportsItsResult() throws Exception {
        SocialLoginTest.install(activity, "com.facebook.katana");
        File file = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        // shareLink takes a file path, here a PNG written under the app's files directory.
        sdk.shareLink(file.getPath(), rec);
        idle();
        assertEquals(64207, nextScreen());
        sdk.onActivityResult2(64207, Activity.RESULT_OK, new Intent());
        assertTrue(rec.success);
    }

    @Test
    public void shareCancelErrorMissingAppAndEmptyInput() {
        SocialLoginTest.install(activity, "com.facebook.katana");
        sdk.shareText("https://game.test/invite", rec);
        idle();
        // A cancelled result maps to 3002; a result carrying an error extra maps to 3003 with that
        // text as the message.
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(3002, (int) rec.code);
        sdk.shareImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), rec);
        idle();
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_OK, new Intent().putExtra("error", "post failed"));
        assertEquals(3003, (int) rec.code);
        assertEquals("post failed", rec.msg);

        // With the app removed no screen starts and the failure message is the Facebook hint
        // string.
        shadowOf(activity.getPackageManager()).deletePackage("com.facebook.katana");
        sdk.shareImageBytes(png(), rec);
        idle();
        assertEquals(-1, nextScreen());
        assertEquals(activity.getString(ResourceUtil.getStringId("q1_share_hint_facebook")), rec.msg);

        // Empty text, an empty link, a null bitmap and zero bytes each start nothing and report no
        // failure.
        ShareRecorder none = new ShareRecorder();
        sdk.shareText("", none);
        sdk.shareLink("", none);
        sdk.shareImage(null, none);
        sdk.shareImageBytes(new byte[0], none);
        idle();
        assertEquals(-1, nextScreen());
        assertNull(none.code);
    }

    @Test
    public void sendExtraDataOpensTheGameRequestDialogWithTheMessage() {
        // sendExtraData starts the request screen at once, with no idle needed, and passes the
        // text as the message extra.
        sdk.sendExtraData("come and play");
        assertEquals("come and play", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("message"));
    }
}
