/*
 * Checks SdkInternal's operational calls from the outside. Each report method has to show up in
 * the server log with its values, and the timer and pause flags are read by reflection. Analytics
 * session seconds are counted on Robolectric's looper clock. Language and region choices are
 * checked across a restart simulated by calling setUpSdk again. Permission requests are answered
 * through the activity-result intent Robolectric records, and logout and release are checked
 * against the login state they leave. logged scans the server log for a successful line of one
 * command carrying every expected substring, and tests poll it with await because reports are sent
 * in the background.
 */
package com.q1.sdk.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.q1.sdk.AnalyticsAgent;
import com.q1.sdk.TestBase;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.RoleTracker;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.http.AppConfig;
import com.q1.sdk.http.SessionManager;
import com.q1.sdk.permission.FileUriProvider;
import com.q1.sdk.permission.PermissionHelper;
import com.q1.sdk.prefs.LocaleManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reports and online time, language, region, permissions, logout/release/sdk event.
 */
public class OpsTest extends TestBase {

    /**
     * Only lines that start with the command number and a space and carry code=0 count; parts are
     * plain substrings, so ext=x1 would also match ext=x12.
     */
    private static boolean logged(int cmd, String... parts) {
        for (String line : server.log()) {
            if (line.startsWith("cmd=" + cmd + " ") && line.contains("code=0")
                    && Arrays.stream(parts).allMatch(line::contains)) {
                return true;
            }
        }
        return false;
    }

    private static boolean flag(String name) throws Exception {
        // Reads a private boolean field of the current instance by name, so renaming that field in
        // SdkInternal breaks these tests.
        Field field = SdkInternal.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(SdkInternal.getInstance());
    }

    private static Locale locale(Activity act) {
        // The first locale of the activity's configuration, the one changeLanguage is checked
        // against.
        return act.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void reportsReachServerWithTheirValues() {
        initSdk();
        SdkInternal sdk = SdkInternal.getInstance();
        String x = unique("x");
        // Each call gets its own numbers so each log line can be traced to its call, for example
        // 5004 sent as roleid and 14 as currencyamount in cmd=42.
        sdk.reportEvent(1, 11, "5001", 21, x);
        sdk.reportAndTrack(2, 12, "5002", 22, x, "login", "Login");
        sdk.reportLog(3, 13, "5003", 23, x);
        sdk.reportEventS("n" + x, "v" + x);
        sdk.reportRoleEvent(4, 14, "5004", 24, x);
        sdk.reportPayRecord(7, "prod", 99, "r1", x, "o1");
        sdk.reportDeviceEvent(5, "model", 15, "5005", 25, x);
        // The role id given to reportDeviceEvent becomes the tracked role, which the cmd=48 report
        // below sends as roleid=5005.
        assertEquals(5005, RoleTracker.getRoleId());
        // The online times are set just before onPause, which sends them together with the tracked
        // role id as cmd=48.
        SdkInternal.appOnlineTime = 424240;
        SdkInternal.gameOnlineTime = 424250;
        sdk.onPause();
        await(() -> logged(41, "eventkey=5001", "ext=" + x, "type=1")
                && logged(41, "eventkey=5002", "position=login", "positionname=Login")
                && logged(45, "eventid=13", "ext=" + x)
                && logged(44, "name=n" + x, "value=v" + x)
                && logged(42, "currencyamount=14", "roleid=5004", "level=24", "ext=" + x)
                && logged(46, "actorid=5004", "serverid=14", "amount=99", "ext=" + x, "orderid=o1")
                && logged(43, "model=model", "deviceid=" + x, "rom=25")
                && logged(48, "apptime=42424", "gametime=42425", "roleid=5005"));
        // The pause leaves the times at no less than the values set above.
        assertTrue(SdkInternal.appOnlineTime >= 424240);
        sdk.onResume();
        // onResume after a pause restarts both counters near zero; the bound of 5 leaves room for
        // timer ticks in between.
        assertTrue(SdkInternal.appOnlineTime < 5 && SdkInternal.gameOnlineTime < 5);
    }

    @Test
    public void timerFlagsFollowPositionsPauseAndResume() throws Exception {
        SdkInternal sdk = SdkInternal.getInstance();
        initSdk();
        // After init only the app timer runs; a report with the login position starts the game
        // timer.
        assertTrue(flag("appTiming"));
        assertFalse(flag("gameTiming"));
        sdk.reportAndTrack(0, 1, "1", 1, "", "login", "");
        assertTrue(flag("gameTiming"));
        SdkInternal.appOnlineTime = 900000;
        sdk.onResume(); // no pause before it
        // With no pause before it, onResume leaves the app time at no less than the value set.
        assertTrue(SdkInternal.appOnlineTime >= 900000);
        sdk.onPause();
        assertTrue(flag("paused"));
        // A switchRole position restarts app timing from near zero, stops game timing and clears
        // paused.
        sdk.reportAndTrack(0, 1, "1", 1, "", "switchRole", "");
        assertTrue(SdkInternal.appOnlineTime < 5);
        assertTrue(flag("appTiming"));
        assertFalse(flag("gameTiming"));
        assertFalse(flag("paused"));
    }

    @Test
    public void analyticsSessionFollowsPauseResumeAndStop() {
        SdkInternal sdk = SdkInternal.getInstance();
        sdk.onStop(); // ends any session so far
        sdk.onPause();
        sdk.onResume();
        // idleFor moves Robolectric's looper clock forward, and the session seconds below follow
        // this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sdk.onResume(); // no pause before it
        sdk.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        sdk.onPause(); // paused already: adds nothing
        // Only the 3 seconds between the first resume and the next pause count; the 5 seconds
        // after that pause are left out.
        assertEquals(3, AnalyticsAgent.getSessionSeconds());
        sdk.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sdk.onPause();
        // 3 + 2 = 5 after the second resumed stretch.
        assertEquals(5, AnalyticsAgent.getSessionSeconds());
        sdk.onStop();
        // onStop ends the session, and the count goes back to 0.
        assertEquals(0, AnalyticsAgent.getSessionSeconds());
    }

    @Test
    public void languageIsSavedAndAppliedAgainByInit() throws Exception {
        assertFalse(SdkInternal.getInstance().changeLanguage(2)); // no activity yet
        initSdk();
        // -1 is what LocaleManager reports before any language has been chosen.
        assertEquals(-1, LocaleManager.getLanguage());
        assertTrue(SdkInternal.getInstance().changeLanguage(2));
        // Code 2 gives traditional Chinese, applied to the activity's configuration.
        assertEquals(Locale.TRADITIONAL_CHINESE, locale(activity));

        setUpSdk(); // the next start of the game
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(Locale.ENGLISH);
        // The activity is switched to English first, so the assert after initSdk shows that init
        // applied the saved code 2 again.
        res.updateConfiguration(config, res.getDisplayMetrics());
        initSdk();
        assertEquals(Locale.TRADITIONAL_CHINESE, locale(activity));
    }

    @Test
    public void languageCodesPickTheirLocale() {
        initSdk();
        // Code 1 gives simplified Chinese and code 7 gives English; the last code chosen is the
        // one LocaleManager keeps.
        SdkInternal.getInstance().changeLanguage(1);
        assertEquals(Locale.SIMPLIFIED_CHINESE, locale(activity));
        SdkInternal.getInstance().changeLanguage(7);
        assertEquals(Locale.ENGLISH, locale(activity));
        assertEquals(7, LocaleManager.getLanguage());
    }

    @Test
    public void regionCodeBeforeInitIsAppliedByInit() {
        SdkInternal sdk = SdkInternal.getInstance();
        // One more than the current region, so that setting it is a real change.
        int code = AppConfig.getRegionCode() + 1;
        sdk.setConfirmedFlag(true);
        sdk.setRegionCode(code);
        // Before init the new code is not applied yet: AppConfig still reports the old one.
        assertEquals(code - 1, AppConfig.getRegionCode());
        // With the confirmed flag set, isTourist answers false.
        assertFalse(sdk.isTourist());
        initSdk();
        String x = unique("r");
        sdk.reportEventS(x, "1");
        // After init, a report carries the region chosen before init.
        await(() -> logged(44, "name=" + x, "region=" + code));
    }

    @Test
    public void regionChangeAfterInitResetsTheSessionOnlyOnChange() {
        initSdk();
        SdkInternal sdk = SdkInternal.getInstance();
        int code = AppConfig.getRegionCode() + 1;
        // A changed region gives a new session id; setting the same code again keeps it.
        String session = SessionManager.getSessionId();
        sdk.setRegionCode(code);
        assertEquals(code, AppConfig.getRegionCode());
        String next = SessionManager.getSessionId();
        assertNotEquals(session, next);
        sdk.setConfirmedFlag(true);
        sdk.setRegionCode(code);
        assertFalse(sdk.isTourist());
        assertEquals(next, SessionManager.getSessionId());
    }

    private void answer(String permission, int result) {
        // The permission request shows up as an activity started for result; the reply carries the
        // extras the platform uses for permission names and results and is fed back through
        // receiveResult.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        // Idling delivers the answer to the callback on the main looper.
        idle();
    }

    @Test
    public void permissionRequestGivesGrantedOrDenied() {
        initSdk();
        SdkInternal sdk = SdkInternal.getInstance();
        String p = Manifest.permission.CAMERA;
        final List<String> outcomes = new ArrayList<>();
        IQ1PermissionCallback callback = new IQ1PermissionCallback() {
            @Override
            public void onGranted(String permission) {
                outcomes.add("granted " + permission);
            }

            @Override
            public void onDenied(String permission) {
                outcomes.add("denied " + permission);
            }
        };
        // bindWithFlag answers false while the permission is not held.
        assertFalse(sdk.bindWithFlag(p));
        sdk.requestPermission(p, callback);
        answer(p, PackageManager.PERMISSION_DENIED);
        sdk.requestPermission(p, callback);
        answer(p, PackageManager.PERMISSION_GRANTED);
        // The answer only reaches the callback; the application's permission state is set
        // separately so the next check sees the grant.
        shadowOf(activity.getApplication()).grantPermissions(p);
        assertTrue(sdk.bindWithFlag(p));
        sdk.requestPermission(p, callback); // already granted: no question
        // No new request was started for a permission already held.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Three outcomes in order: denied from the first answer, granted from the second, and
        // granted at once because it was already held.
        assertEquals(Arrays.asList("denied " + p, "granted " + p, "granted " + p), outcomes);
    }

    @Test
    public void permissionHelperAnswersFromTheDevice() throws Exception {
        // Only CAMERA is granted, so any list that also contains RECORD_AUDIO has a denied entry.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(PermissionHelper.anyDenied(activity, Arrays.asList(Manifest.permission.CAMERA)));
        assertTrue(PermissionHelper.anyDenied(activity,
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        assertFalse(PermissionHelper.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));

        File file = new File(activity.getFilesDir(), "share.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Uri uri = PermissionHelper.getFileUri(activity, file);
        assertEquals("content://" + activity.getPackageName() + ".file.path.share" + file.getAbsolutePath(), uri.toString());
        // The provider is registered under the uri's own authority, so the query below reaches
        // FileUriProvider.
        Robolectric.setupContentProvider(FileUriProvider.class, uri.getAuthority());
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            // The single row gives the file name in column 0 and its size in column 1, 5 bytes for
            // the text written above.
            assertTrue(row.moveToFirst());
            assertEquals("share.txt", row.getString(0));
            assertEquals(5, row.getLong(1));
        }
    }

    @Test
    public void logoutForgetsLoginAndSignsOutThenSdkEventIsReported() {
        initSdk();
        SdkInternal sdk = SdkInternal.getInstance();
        LoginRecorder login = new LoginRecorder();
        sdk.loginAsVisitor(login);
        await(() -> login.user != null);
        assertTrue(sdk.isTokenValid());
        // A Google sign-in preference and a Facebook access token are set by hand, so logout has a
        // sign-in of each kind to clear.
        activity.getSharedPreferences("com.google.android.gms.signin", 0).edit().putString("id", "g1").commit();
        AccessToken.setCurrentAccessToken(new AccessToken("fb", "u1", System.currentTimeMillis() + 100000));
        sdk.closeUi();

        sdk.logout();
        assertFalse(sdk.isTokenValid());
        assertFalse(sdk.hasUserId());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertNull(AccessToken.getCurrentAccessToken());
        sdk.loginByType(new LoginRecorder());
        idle();
        // The latest dialog is the page that loginByType opened after logout, and it holds no
        // q1auto_switch view.
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertNull(page.findViewById(ResourceUtil.getViewId("q1auto_switch")));

        String event = unique("ev");
        sdk.sendEvent(event);
        // sendEvent is reported as cmd=49 with its event name.
        await(() -> logged(49, "event=" + event));
    }

    @Test
    public void releaseStopsTimersAndClearsRoleButKeepsTheLogin() throws Exception {
        initSdk();
        SdkInternal sdk = SdkInternal.getInstance();
        LoginRecorder login = new LoginRecorder();
        sdk.loginAsVisitor(login);
        await(() -> login.user != null);
        // A login position report tracks role 77, which release then resets to 0.
        sdk.reportAndTrack(0, 1, "77", 1, "", "login", "");
        assertEquals(77, RoleTracker.getRoleId());
        sdk.release();
        assertFalse(flag("appTiming"));
        assertFalse(flag("gameTiming"));
        assertEquals(0, RoleTracker.getRoleId());
        // release shuts down the scheduler that getScheduler returns.
        assertTrue(sdk.getScheduler().isShutdown());
        assertTrue(sdk.isTokenValid()); // the next start of the game logs in automatically
    }
}
