// Stand-in for the Facebook SDK's LoginManager (not the real SDK): logInWithReadPermissions starts the
// Facebook login screen for request code 64206. What the user did there is the result Intent handed to
// the CallbackManager: extras "id", "token" and "email"; RESULT_CANCELED is a cancel, no data or no
// id/token an error. A login keeps the token (60 days) and the profile until logOut.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final String PROFILE_PREFS = "com.facebook.ProfileManager.SharedPreferences";
    private static final LoginManager instance = new LoginManager();
    private String authType;

    public static LoginManager getInstance() {
        return instance;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthType() {
        return authType;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                String userId = data == null ? null : data.getStringExtra("id");
                String token = data == null ? null : data.getStringExtra("token");
                if (userId == null || token == null) {
                    callback.onError(new FacebookException("Login failed: no access token"));
                    return;
                }
                AccessToken accessToken = new AccessToken(token, userId, System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
                AccessToken.setCurrentAccessToken(accessToken);
                Map<String, String> profile = new HashMap<>();
                profile.put("id", userId);
                if (data.getStringExtra("email") != null) {
                    profile.put("email", data.getStringExtra("email"));
                }
                // The profile is built only from the result Intent's extras, whereas the Facebook
                // SDK fetches the profile from the Graph API after a login.
                profilePrefs().edit().putString("profile", new JSONObject(profile).toString()).apply();
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    /**
     * Passes the permissions on unchecked, whereas the Facebook SDK throws a FacebookException
     * when a publish or manage permission is asked for here.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("scope", new ArrayList<>(permissions)).putExtra("auth_type", authType);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        if (FacebookSdk.getApplicationContext() != null) {
            profilePrefs().edit().clear().apply();
        }
    }

    private static SharedPreferences profilePrefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
    }
}
