/*
 * Checks SdkInternal.init against the meta-data that TestBase sets, and checks the login-state
 * queries after a register and a login through ServerApi. init is refused, with a toast, when the
 * app id or the key is missing. A second init on the same instance takes the new activity, and a
 * later fresh instance on the same install keeps the activation key. The state queries follow the
 * stored login and its token time.
 */
package com.q1.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.q1.sdk.TestBase;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.core.task.RequestHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import q1server.StandInServer;

/**
 * Init and the state queries.
 */
public class InitAndStateTest extends TestBase {

    @Test
    public void initNeedsAppIdAndKey() {
        // Each value is removed on its own with the other present, so each toast text is tied to
        // its own missing key.
        meta.remove("Q1_App_Id");
        assertFalse(SdkInternal.getInstance().init(activity));
        assertEquals(activity.getString(com.q1.sdk.R.string.Q1_Hint_InitAppIdNull), ShadowToast.getTextOfLatestToast());
        meta.putString("Q1_App_Id", APP_ID);
        meta.remove("Q1_App_Key");
        assertFalse(SdkInternal.getInstance().init(activity));
        assertEquals(activity.getString(com.q1.sdk.R.string.Q1_Hint_InitAppKeyNull), ShadowToast.getTextOfLatestToast());
        // A refused init stores no activity.
        assertEquals(null, SdkInternal.getInstance().getActivity());
    }

    @Test
    public void initLoadsConfigAndActivatesOncePerInstall() throws Exception {
        // Pay mode 1 differs from the 0 that setUp gives PaySwitch, so the wait below can see the
        // config reply reach the client.
        StandInServer.setPayMode(1);
        assertTrue(SdkInternal.getInstance().init(activity));
        // Both must hold: the config arrived, and activation stored a non-empty key, which is then
        // kept for the comparison after the restart.
        await(() -> PaySwitch.getPayMode() == 1 && !AppInfo.getKey().isEmpty());
        String key = AppInfo.getKey();

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A repeated init on the same instance still returns true and switches to the new
        // activity.
        assertTrue(SdkInternal.getInstance().init(other));
        assertSame(other, SdkInternal.getInstance().getActivity());

        setUpSdk(); // the next start of the game on this install
        initSdk();
        // a second activation would have stored the new key the server gives each time
        assertEquals(key, AppInfo.getKey());
    }

    @Test
    public void stateQueriesAnswerFromTheStoredLogin() {
        assertEquals("", SdkInternal.getInstance().getToken());
        initSdk();
        SdkInternal sdk = SdkInternal.getInstance();
        assertFalse(sdk.hasUserId());
        assertFalse(sdk.isTokenValid());

        final String name = unique("st");
        final boolean[] done = new boolean[1];
        // login is sent from inside register's success callback, so it runs only once the account
        // exists; done is an array so that the anonymous class can set it.
        ServerApi.register(name, "pw123", 1, new ApiCallback() {
            @Override
            public void onSuccess(org.json.JSONObject json) {
                ServerApi.login(name, "pw123", new ApiCallback() {
                    @Override
                    public void onSuccess(org.json.JSONObject json) {
                        done[0] = true;
                    }
                }, new RequestHandler(), true);
            }
        }, new RequestHandler());
        await(() -> done[0]);

        assertTrue(sdk.hasUserId());
        assertEquals(name, sdk.getAccountName());
        assertTrue(sdk.isTokenValid());
        assertFalse(sdk.getToken().isEmpty());
        assertFalse(ToastUtil.isVisitor());

        // token_time is moved back one day, in seconds, and the in-memory TokenStore is cleared,
        // so the validity check can only use the stored time, which must now count as expired.
        UserManager.getInstance().prefs().edit()
                .putLong("token_time", System.currentTimeMillis() / 1000 - 24 * 3600).apply();
        TokenStore.getInstance().clear();
        assertFalse(sdk.isTokenValid());
    }
}
