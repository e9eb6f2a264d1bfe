package com.q1.sdk.http;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Request settings of the device: the region code sent with every report, and the device type.
 */
public class AppConfig {
    public static final int DEVICE_PHONE = 1;
    public static final int DEVICE_TABLET = 2;

    private static volatile int regionCode;

    public static void setRegionCode(int code) {
        regionCode = code;
    }

    public static int getRegionCode() {
        return regionCode;
    }

    /**
     * Tablet when the screen size class of the device configuration is large or more.
     */
    public static int getDeviceType() {
        Configuration config = Resources.getSystem().getConfiguration();
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DEVICE_TABLET : DEVICE_PHONE;
    }
}
