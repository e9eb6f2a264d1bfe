/*
 * Resolves resource ids by name and type against the SDK context's package, and reads strings
 * through those ids. A name that is not found gives id 0 from getIdentifier.
 */
package com.q1.sdk.core;

import android.content.Context;

/**
 * Looks the SDK's resources up by name, so they resolve in whatever package the game merges them into.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    private static int getIdentifier(String name, String type) {
        Context context = SdkInternal.getInstance().getContext();
        // E.g. getString("Q1_Pay_Fail") looks up a string named Q1_Pay_Fail in the context's own
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getViewId(String name) {
        return getId(name);
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static String getString(String name) {
        // An unknown name gives id 0, for which Context.getString throws
        // Resources.NotFoundException.
        return SdkInternal.getInstance().getContext().getString(getStringId(name));
    }
}
