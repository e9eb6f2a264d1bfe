// Stand-in for Google Play services' GoogleSignIn (not the real library). The sign-in screen is the
// Intent of GoogleSignInClient.getSignInIntent; what the user did there comes back as the result Intent:
// extras "id", "email" and "token" (the id token) name the account, no "id" means the user cancelled
// (status 12501), no Intent is an internal error (status 8). The last signed-in account is kept in
// shared preferences, as Play services keeps it, until GoogleSignInClient.signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String PREFS = "com.google.android.gms.signin";
    private static Context context;

    public static GoogleSignInClient getClient(Context ctx, GoogleSignInOptions options) {
        context = ctx.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString("email", null),
                prefs.getString("token", null), prefs.getLong("time", 0));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(8));
        }
        String id = data.getStringExtra("id");
        if (id == null) {
            return new Task<>(null, new ApiException(12501));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra("email"),
                data.getStringExtra("token"), System.currentTimeMillis());
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("id", id)
                    .putString("email", account.getEmail()).putString("token", account.getIdToken())
                    .putLong("time", account.time).apply();
        }
        return new Task<>(account, null);
    }
}
