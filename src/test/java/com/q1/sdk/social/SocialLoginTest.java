/*
 * Checks Google and Facebook login and visitor binding: each flow starts a sign-in screen under
 * its request code, 8736 for Google and 64206 for Facebook, and the account Intent handed to
 * onActivityResult2 plays the user's choice. Ids come from unique, so a fresh id is a new account
 * and a reused one meets its earlier binding. Later calls check which server account a sign-in
 * enters and when the SDK skips the sign-in screen.
 */
package com.q1.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.q1.sdk.TestBase;
import com.q1.sdk.callback.IQ1BindingCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.ui.DialogManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Google and Facebook login and binding a visitor to them. What the user does in
 * the sign-in screens is the result Intent handed to onActivityResult2.
 */
public class SocialLoginTest extends TestBase {
    private SdkInternal sdk;

    @Before
    public void setUpSocial() {
        meta.putString("Q1_Google_Client_Id", "gclient");
        meta.putString("Q1_Facebook_Id", "fb123");
        meta.putString("com.facebook.sdk.ApplicationId", "123");
        install(activity, "com.google.android.gms");
        initSdk();
        sdk = SdkInternal.getInstance();
    }

    /**
     * Registers a package with the shadow package manager so the SDK finds it installed; ShareTest
     * uses it for the Facebook app too.
     */
    static void install(Activity activity, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    static Intent account(String id, String token) {
        return new Intent().putExtra("id", id).putExtra("email", id + "@mail.test").putExtra("token", token);
    }

    /** Request code of the next screen started for a result, -1 when none. */
    static int nextScreen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? -1 : started.requestCode;
    }

    private int nextScreen() {
        return nextScreen(activity);
    }

    private View view(String id) {
        return ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getViewId(id));
    }

    private String string(String name, Object... args) {
        return activity.getString(ResourceUtil.getStringId(name), args);
    }

    /**
     * Clears user first so await waits for this login, since the same recorder is reused.
     */
    private String loginAsVisitor(LoginRecorder rec) {
        rec.user = null;
        sdk.loginAsVisitor(rec);
        await(() -> rec.user != null);
        return rec.user.getUserId();
    }

    /**
     * Writes one character into each of the first four boxes, so code needs at least four
     * characters.
     */
    private void type(String code) {
        ViewGroup boxes = (ViewGroup) view("q1_verification_code_view");
        for (int i = 0; i < 4; i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    /**
     * Keeps each bind outcome in its own field, so a test can tell success, an error and an
     * already-bound answer apart.
     */
    static class BindRecorder implements IQ1BindingCallback {
        volatile Q1UserInfo user;
        volatile String error;
        volatile boolean bound;

        @Override
        public void onSuccess(Q1UserInfo userInfo) {
            user = userInfo;
        }

        @Override
        public void onError(String msg) {
            error = msg;
        }

        @Override
        public void hasBound() {
            bound = true;
        }
    }

    @Test
    public void googleLoginFromEntryPageEntersTheServersAccount() {
        meta.putString("Q1_Login_Type", "1");
        LoginRecorder rec = new LoginRecorder();
        sdk.loginByType(rec);
        idle();
        view("q1google_login").performClick();
        assertEquals(8736, nextScreen());
        sdk.onActivityResult2(8736, Activity.RESULT_OK, account(unique("g"), "gtoken"));
        await(() -> rec.user != null);
        // A Google login enters an account of user type 3.
        assertEquals(3, rec.user.getUserType());

        // Still signed in: bindGoogle skips the screen and enters the same account.
        LoginRecorder again = new LoginRecorder();
        sdk.bindGoogle(again);
        await(() -> again.user != null);
        assertEquals(-1, nextScreen());
        assertEquals(rec.user.getUserId(), again.user.getUserId());
    }

    @Test
    public void facebookLoginEntersTheServersAccountAndItsTokenSkipsTheScreen() {
        LoginRecorder rec = new LoginRecorder();
        sdk.openLogin(rec);
        assertEquals(64206, nextScreen());
        sdk.onActivityResult2(64206, Activity.RESULT_OK, account(unique("f"), "ftoken"));
        await(() -> rec.user != null);
        // Facebook accounts have user type 2.
        assertEquals(2, rec.user.getUserType());

        LoginRecorder again = new LoginRecorder();
        sdk.openLogin(again);
        await(() -> again.user != null);
        assertEquals(-1, nextScreen());
        assertEquals(rec.user.getUserId(), again.user.getUserId());
    }

    @Test
    public void visitorBindsGoogleAndFacebookAndLaterLoginsEnterThatAccount() {
        LoginRecorder rec = new LoginRecorder();
        String visitor = loginAsVisitor(rec);
        sdk.bindAccount(1);
        // bindAccount(1) binds the logged-in visitor to Google; it takes no callback, so success
        // shows only as a toast.
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_OK, account(unique("g"), "gtoken"));
        await(() -> string("q1_tourist_binded_success").equals(ShadowToast.getTextOfLatestToast()));
        LoginRecorder google = new LoginRecorder();
        sdk.bindGoogle(google);
        await(() -> google.user != null);
        assertEquals(visitor, google.user.getUserId());
        // Here bindAccount(2) ends in the q1_visitor_bind_link toast.
        sdk.bindAccount(2);
        assertEquals(string("q1_visitor_bind_link"), ShadowToast.getTextOfLatestToast());

        String second = loginAsVisitor(rec);
        BindRecorder cancelled = new BindRecorder();
        sdk.bindAccountWithCallback(2, cancelled);
        // The cancelled Facebook bind gives its callback no user; the bind made afterwards from
        // the visitor hint page reports to the login recorder instead.
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_CANCELED, null);
        DialogManager.showAutoLoginSwitch();
        idle();
        view("q1visitorhint_facebook").performClick();
        rec.user = null;
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_OK, account(unique("f"), "ftoken"));
        await(() -> rec.user != null);
        assertNull(cancelled.user);
        LoginRecorder facebook = new LoginRecorder();
        sdk.openLogin(facebook);
        await(() -> facebook.user != null);
        assertEquals(second, facebook.user.getUserId());
    }

    @Test
    public void alreadyBoundGoogleAccountGivesHasBoundToastOrCodePageThatMovesTheBinding() {
        // One Google id, gid, is bound to the first visitor and then offered again by a second
        // visitor.
        String gid = unique("g");
        LoginRecorder rec = new LoginRecorder();
        loginAsVisitor(rec);
        BindRecorder first = new BindRecorder();
        sdk.bindAccountWithCallback(1, first);
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_OK, account(gid, "gtoken"));
        await(() -> first.user != null);

        String second = loginAsVisitor(rec);
        BindRecorder again = new BindRecorder();
        sdk.bindAccountWithCallback(1, again);
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_OK, account(gid, "gtoken"));
        // A second visitor binding an already bound id gets hasBound instead of onSuccess.
        await(() -> again.bound);
        // With Q1_Bind_Switch not yet set, bindAccount only toasts that Google is already bound.
        sdk.bindAccount(1);
        await(() -> string("q1_tourist_binded_toast", "Google").equals(ShadowToast.getTextOfLatestToast()));

        // With Q1_Bind_Switch on, the same call shows a verification-code page instead.
        meta.putString("Q1_Bind_Switch", "true");
        sdk.bindAccount(1);
        await(() -> ShadowDialog.getLatestDialog() != null && view("q1_verification_text_view") != null);
        String code = ((TextView) view("q1_verification_text_view")).getText().toString();
        // Each digit is raised by one modulo 10, so the wrong code differs in every place; 0379
        // becomes 1480.
        StringBuilder wrong = new StringBuilder();
        for (char c : code.toCharArray()) {
            wrong.append((char) ('0' + (c - '0' + 1) % 10));
        }
        rec.user = null;
        type(wrong.toString());
        settle();
        assertNull(rec.user);
        type(code);
        await(() -> rec.user != null);
        // The right code enters the second visitor and later Google logins go there too, so the
        // binding has moved.
        assertEquals(second, rec.user.getUserId());
        LoginRecorder google = new LoginRecorder();
        sdk.bindGoogle(google);
        await(() -> google.user != null);
        assertEquals(second, google.user.getUserId());
    }

    @Test
    public void invalidTokenCodesClearTheSignInCaches() {
        LoginRecorder rec = new LoginRecorder();
        sdk.openLogin(rec);
        // An empty token ends the Facebook login with error code 4, after which the next openLogin
        // shows the sign-in screen again instead of skipping it.
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_OK, account(unique("f"), ""));
        await(() -> rec.errorCode != null);
        assertEquals(4, (int) rec.errorCode);
        sdk.openLogin(rec);
        assertEquals(64206, nextScreen());

        loginAsVisitor(rec);
        BindRecorder bind = new BindRecorder();
        sdk.bindAccountWithCallback(1, bind);
        // For the Google bind an empty token gives the q1_tourist_binded_failure error, and
        // bindGoogle then shows the sign-in screen again.
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_OK, account(unique("g"), ""));
        await(() -> bind.error != null);
        assertEquals(string("q1_tourist_binded_failure"), bind.error);
        sdk.bindGoogle(rec);
        assertEquals(8736, nextScreen());
    }

    @Test
    public void cancelsFailTheLoginAndNoGoogleClientIdOnlyToasts() {
        LoginRecorder rec = new LoginRecorder();
        sdk.bindGoogle(rec);
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_CANCELED, null);
        // Cancelling the Google screen gives 2003; cancelling the Facebook screen gives 2002 with
        // message Cancel.
        assertEquals(2003, (int) rec.errorCode);
        sdk.openLogin(rec);
        sdk.onActivityResult2(nextScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(2002, (int) rec.errorCode);
        assertEquals("Cancel", rec.errorMsg);

        // An empty client id stops bindGoogle at a toast with no screen, and hides the Google
        // button on the login panel.
        meta.putString("Q1_Google_Client_Id", "");
        sdk.bindGoogle(rec);
        assertEquals("Q1_Google_Client_Id is not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, nextScreen());
        DialogManager.showLoginPanel();
        idle();
        assertEquals(View.GONE, view("q1google_login").getVisibility());
    }
}
