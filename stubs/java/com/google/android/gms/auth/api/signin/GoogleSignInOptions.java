// Stand-in for Google Play services' GoogleSignInOptions (not the real library): the server client id
// and whether the e-mail is asked for, passed to the sign-in screen.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();
    String clientId;
    boolean email;

    public static class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.clientId = base.clientId;
            options.email = base.email;
        }

        public Builder requestIdToken(String clientId) {
            options.clientId = clientId;
            return this;
        }

        public Builder requestEmail() {
            options.email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
