// Stand-in for the Facebook SDK's AccessToken (not the real SDK): the current token is kept in shared
// preferences, as the real SDK keeps it, until setCurrentAccessToken(null).
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private final String token;
    private final String userId;
    private final long expires;

    /**
     * Takes only the token, the user id and the expiry in epoch milliseconds, whereas the Facebook
     * SDK's constructor also takes the app id and permissions.
     */
    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public static AccessToken getCurrentAccessToken() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        return token == null ? null
                : new AccessToken(token, prefs.getString("user_id", null), prefs.getLong("expires", 0));
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        if (accessToken != null) {
            editor.putString("token", accessToken.token).putString("user_id", accessToken.userId)
                    .putLong("expires", accessToken.expires);
        }
        editor.apply();
    }
}
