/*
 * Prepares every Robolectric test against one local HTTP server that all tests in the JVM share.
 * setUpSdk resets the SDK's static state by reflection, points the application's manifest
 * meta-data at the server and builds a fresh activity. A test then calls initSdk, and uses await
 * or settle to let background requests and main-looper posts finish. The server's request log is
 * the shared record that initSdk and subclasses read to tell that a request was made. Calling
 * setUpSdk again inside a test starts a new SdkInternal while leaving untouched everything that
 * setUpSdk does not reset by name.
 */
package com.q1.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.core.PaySwitch;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.TokenStore;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import q1server.StandInServer;

/**
 * Shared set-up: one stand-in server per test JVM, the game's meta-data pointing at it, a fresh
 * SdkInternal and a game activity for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * The same id and keys are given to the server at start and put into the meta-data, so what
     * the SDK signs with matches what the server checks.
     */
    protected static final String APP_ID = "1001";
    protected static final String APP_KEY = "test-app-key";
    protected static final String PAY_KEY = "test-pay-key";
    /**
     * Static, so the first test starts it and every later test in the JVM reuses it; it is never
     * stopped here.
     */
    protected static StandInServer server;
    /**
     * Appended by unique() so that two names made in the same clock bucket still differ.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    protected Activity activity;
    /**
     * The application's live meta-data bundle: a test that edits it changes what the SDK finds
     * there on its next lookup.
     */
    protected Bundle meta;

    @Before
    public void setUpSdk() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back with server.port() for
            // the URL below.
            server = StandInServer.start(0, APP_ID, APP_KEY, PAY_KEY);
        }
        // SdkInternal keeps its singleton in a private static field, which is cleared so the test
        // gets a fresh SdkInternal.
        Field instance = SdkInternal.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            // the old instance's timer thread stops counting into the shared online times
            Field paused = SdkInternal.class.getDeclaredField("paused");
            paused.setAccessible(true);
            paused.set(instance.get(null), true);
        }
        instance.set(null, null);
        // initialized is a static AtomicBoolean, so it outlives the cleared instance and has to be
        // reset on its own.
        Field initialized = SdkInternal.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        TokenStore.getInstance().clear();
        // Server modes and the client's PaySwitch all go back to 0, so a test that changes one
        // leaves the next test the same defaults.
        StandInServer.setPayMode(0);
        StandInServer.setRealNameMode(0);
        PaySwitch.parse(new JSONObject("{\"paymode\":0,\"realname\":0}"));
        // DialogManager keeps its dialog and floating view in static fields; nulling them drops
        // any UI left from the previous test's activity.
        for (String name : new String[]{"dialog", "floatView"}) {
            Field field = DialogManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Robolectric hands back the mutable ApplicationInfo, so values put into its metaData are
        // what the SDK reads as manifest meta-data.
        android.content.pm.ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo;
        // The bundle is null when the test manifest declares no meta-data.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        meta = info.metaData;
        meta.putString("Q1_App_Id", APP_ID);
        meta.putString("Q1_App_Key", APP_KEY);
        meta.putString("Q1_Pay_Key", PAY_KEY);
        meta.putString("Q1_Server_Url", "http://127.0.0.1:" + server.port() + "/");
        // setup() drives the activity through create, start and resume before init is given it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * init, then waits for the server config it fetches.
     */
    protected void initSdk() {
        // Counting the config requests before init means a fetch made by an earlier init in the
        // same JVM cannot satisfy the wait.
        long configs = configRequests();
        SdkInternal.getInstance().init(activity);
        await(() -> configRequests() > configs);
        settle();
    }

    private static long configRequests() {
        // The space after the number keeps, for example, a cmd=150 line from counting as cmd=15.
        return server.log().stream().filter(line -> line.startsWith("cmd=15 ")).count();
    }

    protected static String unique(String prefix) {
        // Example: prefix acc, a nanoTime whose last eight digits are 12345678, and counter value
        // 3 give acc123456783; the modulo keeps the name short.
        return prefix + System.nanoTime() % 100000000 + counter.incrementAndGet();
    }

    protected static void idle() {
        // Runs the tasks queued on Robolectric's main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void await(BooleanSupplier condition) {
        // Wall-clock time is used because the awaited work runs on real threads; the looper is
        // idled each round so callbacks posted to the main thread get to run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("condition not met in time");
    }

    /**
     * Runs the main looper for a while, for requests whose answer is that nothing happens.
     */
    protected static void settle() {
        // Thirty rounds of 10 ms give background work about 300 ms; the final idle runs whatever
        // the last sleep let it post.
        for (int i = 0; i < 30; i++) {
            idle();
            sleep(10);
        }
        idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Keeps what a login callback was told.
     */
    public static class LoginRecorder implements IQ1SdkLoginCallback {
        /**
         * Volatile, so values written by a callback on another thread are seen by the test that
         * polls them.
         */
        public volatile Q1UserInfo user;
        /**
         * Integer rather than int, so null shows that onError was never called.
         */
        public volatile Integer errorCode;
        public volatile String errorMsg;

        @Override
        public void onLogin(Q1UserInfo userInfo) {
            user = userInfo;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            errorMsg = msg;
        }
    }
}
