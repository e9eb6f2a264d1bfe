// Stand-in for Google Play services' GoogleSignInAccount (not the real library): the account the
// sign-in result named; its id token lasts an hour from sign-in, as a real one does.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;
    final long time;

    GoogleSignInAccount(String id, String email, String idToken, long time) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - time >= 3600 * 1000L;
    }
}
