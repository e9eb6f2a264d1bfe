/*
 * Gathers helpers that reach the SDK's context through SdkInternal: short toasts, request values
 * such as epoch seconds, a stored device UUID and MD5 hex, network and language checks, WebView
 * settings, and account getters. The account getters read UserManager's stored values, while
 * isLoggedIn goes through TokenStore's cached token. Several methods are aliases that only call
 * another method here.
 */
package com.q1.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Toasts, request helpers (time, device UUID, md5, network state) and the stored account as the SDK
 * entry points read it.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    private static Context context() {
        return SdkInternal.getInstance().getContext();
    }

    public static void show(int resId) {
        Toast.makeText(context(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String msg) {
        Toast.makeText(context(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String msg) {
        show(msg);
    }

    /**
     * Epoch seconds.
     */
    public static String getTime() {
        // Integer division drops the milliseconds, e.g. 12345 ms becomes "12".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Made once per install and kept, so the server knows this device again.
     */
    public static synchronized String getUuid() {
        // synchronized so two first calls in this process cannot each make and store a different
        // UUID.
        String uuid = UserManager.getInstance().prefs().getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // apply writes in the background, but later reads in this process already see the new
            // value.
            UserManager.getInstance().prefs().edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as positive, and %032x restores leading
            // zeros, so the result is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * The language of the SDK's resources, e.g. "en" or "zh-TW".
     */
    public static String getLanguage() {
        // getLocales needs Android 7 (API 24); the first locale is the one in use, returned as a
        // BCP 47 tag.
        return context().getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    public static void applyWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    public static String getUserId() {
        return UserManager.getInstance().getUserId();
    }

    public static String getUserName() {
        // Reads the same stored user id as getUserId, not the name the player typed.
        return UserManager.getInstance().getUserId();
    }

    public static String getAccountId() {
        return UserManager.getInstance().getUserId();
    }

    public static String getDisplayName(String name) {
        return formatAccount(name);
    }

    public static String formatAccount(String account) {
        // Null becomes ""; otherwise surrounding whitespace is trimmed, e.g. " abc " gives "abc".
        return account == null ? "" : account.trim();
    }

    public static boolean isLoggedIn() {
        // Logged in means a non-empty stored session token, read through TokenStore's cache.
        return !TextUtils.isEmpty(TokenStore.getInstance().getToken());
    }

    public static boolean isVisitor() {
        // The visitor mark that UserManager sets for user type 0 with a non-empty user id.
        return UserManager.getInstance().prefs().getBoolean(UserManager.VISITOR, false);
    }

    public static boolean isVisitorAccount() {
        return isVisitor();
    }
}
