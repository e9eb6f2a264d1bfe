/*
 * Reads the game's settings from its manifest application meta-data on every call, through str,
 * num and flag, and keeps the activation key both in memory and in the SDK's shared preferences.
 * Missing or unreadable meta-data gives an empty string, 0 or the flag's default rather than an
 * error. load must run before getKey returns the stored key; setKey updates both copies.
 */
package com.q1.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's settings, read from the <meta-data> of its application element, and the activation key
 * stored on the device.
 */
public final class AppInfo {
    /**
     * Holds its empty initial value until load or setKey runs.
     */
    private static String key = "";

    private AppInfo() {
    }

    /**
     * Asked of the package manager on each call; no meta-data or an unknown package gives an empty
     * Bundle, so callers never get null.
     */
    private static Bundle meta() {
        Context context = SdkInternal.getInstance().getContext();
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return data == null ? new Bundle() : data;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    private static String str(String name) {
        // A value comes back as whatever type the manifest gave, such as an Integer for a numeric
        // value, so String.valueOf turns it into text; a missing name gives "".
        Object value = meta().get(name);
        return value == null ? "" : String.valueOf(value);
    }

    private static int num(String name) {
        try {
            // Empty or non-numeric text, e.g. "" for a missing name or "12a", yields 0.
            return Integer.parseInt(str(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean flag(String name, boolean def) {
        String value = str(name);
        // Only an absent or empty value takes def; otherwise "true" in any case or "1" is true,
        // and anything else, e.g. "yes" or "0", is false.
        return value.isEmpty() ? def : "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static String getAppId() {
        return str("Q1_App_Id");
    }

    public static String getAppKey() {
        return str("Q1_App_Key");
    }

    public static String getPayKey() {
        return str("Q1_Pay_Key");
    }

    public static String getChannelId() {
        return str("Q1_Channel_Id");
    }

    public static int getPid() {
        return num("Q1_Pid");
    }

    public static String getPuid() {
        return str("Q1_Puid");
    }

    public static String getRadid() {
        return str("Q1_Radid");
    }

    public static String getRsid() {
        return str("Q1_Rsid");
    }

    public static String getRecommendUserId() {
        return str("Q1_Recommend_User_Id");
    }

    public static String getCpsUserId() {
        return str("Q1_Cps_User_Id");
    }

    public static String getGoogleClientId() {
        return str("Q1_Google_Client_Id");
    }

    public static String getFacebookId() {
        return str("Q1_Facebook_Id");
    }

    public static int getPlatformId() {
        return num("Q1_Platform_Id");
    }

    public static int getLoginType() {
        return num("Q1_Login_Type");
    }

    public static int getPayType() {
        return num("Q1_Pay_Type");
    }

    public static boolean isQuickStartEnabled() {
        return flag("Q1_Quick_Start", true);
    }

    public static boolean isThirdPartyDisabled() {
        return flag("Q1_Third_Party_Disabled", false);
    }

    /**
     * On an "already bound" answer, true offers the bind dialog and false shows a toast.
     */
    public static boolean isBindSwitchEnabled() {
        return flag("Q1_Bind_Switch", false);
    }

    public static boolean isAutoBindEnabled() {
        // Reads the same meta-data name as isBindSwitchEnabled, as isTourist also does.
        return isBindSwitchEnabled();
    }

    public static boolean isTourist() {
        return isBindSwitchEnabled();
    }

    public static boolean isDebugMode() {
        return flag("Q1_Debug", false);
    }

    /**
     * The account and pay server's base address.
     */
    public static String getServerUrl() {
        return str("Q1_Server_Url");
    }

    /**
     * Copies the stored key into memory; getKey returns the empty initial value until this runs.
     */
    public static void load() {
        key = UserManager.getInstance().prefs().getString("activation_key", "");
    }

    public static String getKey() {
        return key;
    }

    public static void setKey(String value) {
        key = value;
        // apply writes in the background, but the in-memory copy is already set, so getKey sees
        // the new value at once.
        UserManager.getInstance().prefs().edit().putString("activation_key", value).apply();
    }
}
