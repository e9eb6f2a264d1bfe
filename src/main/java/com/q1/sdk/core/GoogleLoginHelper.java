/*
 * Wraps Google Sign-In so that a caller gets an ID token, email and account id through
 * GoogleLoginCallback. login checks Play Services and the configured client id, then builds the
 * sign-in client. It either returns a still-valid last account at once or starts the sign-in
 * screen, whose result must be passed to handleLoginResult to reach the callback saved by login.
 * clearCache rebuilds the client and signs out. Both sign-in paths save the account email through
 * LocaleManager.
 */
package com.q1.sdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.q1.sdk.prefs.LocaleManager;

/**
 * wrap the google sign-in
 */
public class GoogleLoginHelper {


    /**
     * Saved by each login call and used later by handleSignInResult, so a result is reported to
     * the most recent caller.
     */
    private GoogleLoginCallback callback;

    /**
     * Built by login or clearCache. startSignIn needs one of them to have run first, or it has no
     * client to ask.
     */
    GoogleSignInClient client;

    public interface GoogleLoginCallback {

        void onSuccess(String idToken, String email, String userId);

        void onFailure(int errorCode);

        /**
         * Called when the sign-in task succeeds but carries no account.
         */
        void onAccountMissing();
    }

    /**
     * Holder idiom for lazy, lock-free creation of the single instance.
     */
    private static class GoogleLoginHelperHolder {
        private static final GoogleLoginHelper instance = new GoogleLoginHelper();
    }

    public static GoogleLoginHelper getInstance() {
        return GoogleLoginHelper.GoogleLoginHelperHolder.instance;
    }

    private GoogleLoginHelper() {

    }


    /**
     * Starts the sign-in screen from the SDK's stored activity with request code 8736, the same
     * code login passes.
     */
    public void startSignIn(Activity activity, int requestCode) {
        Intent intent = client.getSignInIntent();
        SdkInternal.getInstance().getActivity().startActivityForResult(intent, 8736);
    }

    /**
     * Rebuilds the client with the same options as login, replacing the stored one, then signs
     * out. Sign-out finishes asynchronously and its completion is not acted on.
     */
    public void clearCache() {
        LocaleManager.saveEmail("");
        String googleClientId = AppInfo.getGoogleClientId();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleClientId)
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(SdkInternal.getInstance().getActivity(), gso);
        Log.d("Q1SDK", "----------------------google clearCache------------------------");
        client.signOut().addOnCompleteListener(SdkInternal.getInstance().getActivity(),
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }


    public void handleLoginResult(int resultCode, Intent data) {
        Logger.debug("googleLoginResult RESULT_OK");
        // getSignedInAccountFromIntent turns the returned intent into a task; failures surface
        // when its result is read in handleSignInResult.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }


    /**
     * google play signIn call back
     *
     * @param task task
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed, which lands in the catch below.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                LocaleManager.saveEmail(account.getEmail());
                if (callback != null) {
                    callback.onSuccess(account.getIdToken(), account.getEmail(), account.getId());
                }
            } else if (callback != null) {
                callback.onAccountMissing();
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            String msg = e.getMessage();
            // A null message becomes empty only for the log line; the callback receives just the
            // status code.
            if (msg == null) {
                msg = "";
            }
            Log.e("Q1SDK", "signInResult:failed code=" + e.getStatusCode()
                    + " //message: " + msg);
            if (callback != null) {
                callback.onFailure(e.getStatusCode());
            }
        }
    }

    /**
     * goto Google sign-in
     *
     * @param context
     */
    public void login(Context context, GoogleLoginCallback callback) {
        Logger.info("------------gp login---------------");

        this.callback = callback;
        // Any result other than SUCCESS ends the call with onFailure carrying the availability
        // code. A user-resolvable code also shows Google's error dialog, but only when a callback
        // was given, and the cast requires context to be an Activity.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Logger.debug("GoogleLoginHelper isGooglePlayServicesAvailable available: " + code);
        if (code != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(code)) {
                if (this.callback != null) {
                    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, code, 0,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                    dialog.show();
                }
            } else {
                Toast.makeText(context, "Google Play Services is not available.", Toast.LENGTH_SHORT).show();
            }
            if (this.callback != null) {
                this.callback.onFailure(code);
            }
            return;
        }

        String googleClientId = AppInfo.getGoogleClientId();
        Logger.debug("GoogleLoginHelper googleClientId: " + googleClientId);
        // An empty client id stops the login with a toast and no callback, so the caller hears
        // nothing.
        if (TextUtils.isEmpty(googleClientId)) {
            Logger.debug("GoogleLoginHelper q1_google_client_id is null");
            Toast.makeText(context, "Q1_Google_Client_Id is not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleClientId)
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(context, gso);

        // A cached account that has not expired is reported at once without showing any screen.
        // Otherwise the sign-in screen starts, and its result comes back through
        // handleLoginResult.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        if (account != null && !account.isExpired()) {
            Logger.debug("GoogleSignInAccount //getEmail:" + account.getEmail());
            LocaleManager.saveEmail(account.getEmail());
            if (this.callback != null) {
                this.callback.onSuccess(account.getIdToken(), account.getEmail(), account.getId());
            }
        } else {
            startSignIn(SdkInternal.getInstance().getActivity(), 8736);
        }

    }


}
