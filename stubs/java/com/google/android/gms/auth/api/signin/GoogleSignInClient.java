// Stand-in for Google Play services' GoogleSignInClient (not the real library): the sign-in screen's
// Intent, and signOut, which forgets the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")
                .putExtra("client_id", options.clientId).putExtra("request_email", options.email);
    }

    public Task<Void> signOut() {
        context.getSharedPreferences(GoogleSignIn.PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        return new Task<>(null, null);
    }
}
