/*
 * Wraps the Facebook SDK for login, account binding, link and photo sharing, and game-request
 * invites, keeping its state in one lazily created instance. init must run first: it creates the
 * CallbackManager, registers the login callback on it, and builds the share and game-request
 * dialogs, which all report through that manager. login and bindFacebook either reuse a live
 * access token or start the Facebook login screen, whose result comes back in loginCallback. Both
 * paths end in bindFacebookAccount, which picks a server call based on the binding flag and the
 * stored bindingCallback. Share results and login errors go out through CallbackDispatcher, while
 * bindFacebook results go to the binding callback.
 */
package com.q1.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.q1.sdk.callback.IQ1BindingCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.prefs.LocaleManager;
import com.q1.sdk.permission.PermissionHelper;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.LoginDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {


    /**
     * Created in init and shared by the login, share and game-request callbacks. It stays null
     * when the Facebook SDK reports that it is not initialized.
     */
    private CallbackManager callbackManager;

    /**
     * Set in init to email and public_profile, the permissions requested each time Facebook login
     * is started.
     */
    private List<String> readPermissions;
    /**
     * The activity passed to init. shareFileToFb and shareImage use it to build file URIs and read
     * hint strings, while the dialogs are built from the SDK's stored activity.
     */
    private Activity activity;

    private boolean loginInProgress;

    /**
     * The listener of the current bindFacebook call; login sets it to null. bindFacebookAccount
     * routes to bindWithToken only when this is present and binding is true.
     */
    private IQ1BindingCallback bindingCallback;

    private boolean binding = false;

    ShareDialog shareDialog;

    GameRequestDialog gameRequestDialog;


    private LoginDialog loginDialog;


    /**
     * Activity results must be passed to this manager's onActivityResult for Facebook to call
     * loginCallback or the share and game-request callbacks. Returns null before a successful
     * init.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }


    /**
     * Registered in init on the shared LoginManager. Each outcome clears loginInProgress and
     * dismisses the loading dialog before reporting.
     */
    FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            loginInProgress = false;
            dismissLoading();
            AccessToken accessToken = loginResult.getAccessToken();
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            // The profile fetch and the account binding start together. The email request
            // completes asynchronously and does not hold up the server call.
            fetchProfile(accessToken);
            Logger.debug("FacebookCallback------>userId=" + userId);
            Logger.debug("FacebookCallback------>accessToken=" + accessToken.toString());
            if (loginResult.getAccessToken() != null) {
                Logger.info("FacebookCallback----->FaceBook client login success");
                bindFacebookAccount(token, userId);
            }
        }

        @Override
        public void onCancel() {
            loginInProgress = false;
            dismissLoading();
            // A cancelled login is reported to the login listener with code 2002. When
            // bindFacebook is in progress, it is also reported to the binding callback, so both
            // kinds of caller learn of it.
            CallbackDispatcher.getInstance().notifyLoginError(2002, "Cancel");
            if (bindingCallback != null) {
                bindingCallback.onError("Binding cancel");
            }
        }

        @Override
        public void onError(FacebookException e) {
            if (bindingCallback != null) {
                bindingCallback.onError("Binding error");
            }
            loginInProgress = false;
            dismissLoading();
            Logger.debug("FaceBookPlatform------>error.toString()=" + e.toString());
            // Errors reuse code 2002. The "" + prefix turns a null exception message into the text
            // null rather than passing null.
            CallbackDispatcher.getInstance().notifyLoginError(2002, "" + e.getMessage());
        }
    };


    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, which
     * gives thread-safe lazy creation without locks.
     */
    private static class FacebookHelperHolder {
        private static final FacebookHelper instance = new FacebookHelper();
    }


    public static FacebookHelper getInstance() {
        return FacebookHelperHolder.instance;
    }


    /**
     * 登录Facebook SDK的LoginManger
     *
     * @return LoginManger
     */
    private LoginManager getLoginManager() {
        // Sets the auth type on the shared LoginManager each time, so every login started here
        // asks Facebook to reauthenticate the user.
        LoginManager instance = LoginManager.getInstance();
        instance.setAuthType("reauthenticate");
        return instance;
    }

    /**
     * Builds the share and game-request dialogs against the SDK's stored activity and the callback
     * manager. If either is missing, it returns and both dialogs stay null.
     */
    private void initShareDialogs() {
        Activity activity = SdkInternal.getInstance().getActivity();
        if (activity == null || callbackManager == null) {
            return;
        }
        try {
            // Probes for the Facebook share classes. If they are absent, the lookup throws, the
            // catch logs it and both dialogs stay null. inviteFriends checks for that, and the
            // share methods turn it into a 3003 share failure through their own catch.
            Class.forName("com.facebook.share.widget.GameRequestDialog");
            shareDialog = new ShareDialog(activity);
            // Share outcomes map to CallbackDispatcher: success, cancel as 3002 and error as 3003.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    CallbackDispatcher.getInstance().notifyShareSuccess();
                }

                @Override
                public void onCancel() {
                    CallbackDispatcher.getInstance().notifyShareFailure(3002, "Cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + e.getMessage());
                }
            });

            //gameRequestDialog
            gameRequestDialog = new GameRequestDialog(SdkInternal.getInstance().getActivity());
            // Invite results are only logged; cancel and error report nothing to any listener.
            gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    Logger.debug("Invite fb RequestId:" + result.getRequestId());
                    List<String> idList = result.getRequestRecipients();
                    for (int i = 0; i < idList.size(); i++) {
                        Logger.debug("Invite fb id:" + idList.get(i));
                    }
                }

                @Override
                public void onCancel() {


                }

                @Override
                public void onError(FacebookException e) {
                }
            });
        } catch (Exception e) {
            Log.d("Q1SDK", "init Facebook share and invite fail");
        }
    }

    /**
     * A null url or a null share dialog makes this throw. The catch then reports 3003 with the
     * exception message.
     */
    public void shareUrl(String url) {
        try {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(linkContent);
        } catch (Exception e) {
            Log.e("Q1SDK", "shareUrl2Fb Fail: " + e.getMessage());
            CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + e.getMessage());
        }

    }

    public void init(Activity activity) {

        // sdkInitialize runs before the isInitialized check, so the early-return branch is taken
        // only if that call still leaves the SDK uninitialized.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        this.activity = activity;
        if (!FacebookSdk.isInitialized()) {
            // In that case it only stores the application id with every "fb" removed, so fb12345
            // becomes 12345. It then returns with callbackManager and the dialogs still null, and
            // login and bindFacebook return at once.
            FacebookSdk.setApplicationId(AppInfo.getAppId().replace("fb", ""));
            Log.d("Q1SDK", "make sure to call FacebookSdk.sdkInitialize() first");
            return;
        }

        //CallbackManager必须初始化，before resign callback
        callbackManager = CallbackManager.Factory.create();

        //register call back.
        getLoginManager().registerCallback(callbackManager,
                loginCallback);
        readPermissions = Arrays.asList("email", "public_profile");
        // The login dialog is created only once, so a second init keeps the first one while
        // rebuilding the callback manager and share dialogs.
        if (loginDialog == null) {
            loginDialog = new LoginDialog(activity);
        }

        initShareDialogs();

    }


    /**
     * Clears the saved email, drops the current access token and logs out, so the next login or
     * bindFacebook finds no live token and opens the Facebook login screen. The binding routes
     * call this on server errors 4 and 5.
     */
    public void clearCache() {
        Log.d("Q1SDK", "----------------------fb clearCache------------------------");
        LocaleManager.saveEmail("");
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().logOut();
    }


    /**
     * Asks the Graph API for id, name and email, and stores only the email. If the response has no
     * email or its object is null, the exception is printed and the stored email stays as it was.
     */
    private void fetchProfile(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            Logger.info(object.toString());
                            String email = object.getString("email");
                            LocaleManager.saveEmail(email);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Returns silently when the Facebook SDK is not initialized, so no login listener is told
     * anything in that case.
     */
    public void login(Activity activity, boolean binding) {
        if (!FacebookSdk.isInitialized()) {
            return;
        }

        // This flag stays as set until the next login or bindFacebook call. The Facebook callback
        // reads it to choose a binding route. A login drops the callback of an earlier bindFacebook.
        this.binding = binding;
        this.bindingCallback = null;

        // A token that exists and has not expired is reused straight away, skipping the Facebook
        // login screen. Otherwise the result arrives later through loginCallback.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = (accessToken != null && !accessToken.isExpired());
        Logger.debug("isLoggedIn:" + isLoggedIn);
        Logger.debug("isLoggedIn:" + getLoginManager().getAuthType());

        if (isLoggedIn) {
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            fetchProfile(accessToken);

            bindFacebookAccount(token, userId);
        } else {
            getLoginManager().logInWithReadPermissions(activity, readPermissions);

        }
    }


    /**
     * Login
     *
     * @param token  token
     * @param userId userId
     */
    private void bindFacebookAccount(final String token, final String userId) {
        // There are three routes. Binding with a stored callback (bindFacebook) goes to
        // bindWithToken. Binding without one binds here and announces the result as a login.
        // Otherwise it is a plain open login.
        if (bindingCallback != null && binding) {
            // The result goes to the binding callback, not to the login listener.
            bindWithToken(token, userId);
        } else {
            if (binding) {
                // Binding without a binding callback: on success it shows a toast and reports the
                // stored user as a login through CallbackDispatcher. The login type is read with
                // Integer.parseInt, so a non-numeric stored value throws inside this callback.
                ServerApi.bindThirdParty(true, false, AppInfo.getAppId(), token, "1", userId, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Context context = SdkInternal.getInstance().getActivity();
                        Toast.makeText(context, ResourceUtil.getStringId("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                        UserStore store = UserStore.getInstance();
                        Q1UserInfo userInfo = new Q1UserInfo(store.getUserId(),
                                store.getAccessToken(), Integer.parseInt(store.getLoginType()),
                                AppInfo.getPlatformId());
                        CallbackDispatcher.getInstance().notifyLogin(userInfo);
                        DialogManager.dismiss();
                        super.onSuccess(jsonObject);
                    }

                    @Override
                    public void onError(int errorCode, int subErrorCode) {
                        // Error 6 closes the dialog. A tourist is then offered the bind dialog
                        // with the same token and user id, while any other account gets a toast
                        // naming Facebook, with formatting failures ignored.
                        if (errorCode == 6) {
                            DialogManager.dismiss();
                            if (AppInfo.isTourist()) {
                                DialogManager.showBindDialog(true,
                                        AppInfo.getAppId(), token, "1", userId);
                            } else {
                                try {
                                    String msg = SdkInternal.getInstance().getContext().getResources().getString(
                                            ResourceUtil.getStringId("q1_tourist_binded_toast"), "Facebook");
                                    Context context = SdkInternal.getInstance().getActivity();
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        } else if (errorCode == 4 || errorCode == 5) {
                            // Errors 4 and 5 clear the Facebook session, so the next attempt
                            // fetches a new token. Only the base handler runs here; the login
                            // listener is not notified.
                            clearCache();
                            super.onError(errorCode, subErrorCode);
                        } else {
                            // Other errors pass subErrorCode as a string resource id, which
                            // notifyLoginErrorResource resolves to the message text.
                            CallbackDispatcher.getInstance().notifyLoginErrorResource(errorCode, subErrorCode);
                            super.onError(errorCode, subErrorCode);
                        }
                    }
                }, new RequestHandler());

            } else {
                // Plain login: success is left entirely to the base ApiCallback. Error 6 opens the
                // bind dialog with this token, and every other error goes to the base handler.
                ServerApi.openLogin(false, AppInfo.getAppId(), token,
                        "1", userId,
                        new ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                super.onSuccess(jsonObject);
                            }

                            @Override
                            public void onError(int errorCode, int msgId) {
                                if (errorCode == 6) {
                                    DialogManager.showBindDialog(true,
                                            AppInfo.getAppId(), token, "1", userId);
                                } else {
                                    super.onError(errorCode, msgId);
                                }

                            }
                        }, new RequestHandler());
            }
        }
    }


    public void dismissLoading() {
        DialogManager.dismiss();
    }


    /**
     * Builds a photo share from a file path, turned into a URI through PermissionHelper and the
     * activity from init. It shares only through the native Facebook app; when that mode cannot
     * show the content, it reports 3003 with a hint string instead.
     */
    public void shareFileToFb(String path) {
        try {
            File file = new File(path);
            SharePhoto photo = new SharePhoto.Builder()
                    .setImageUrl(PermissionHelper.getFileUri(activity, file))
                    .build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
                shareDialog.show(content, ShareDialog.Mode.NATIVE);
            } else {
                String msg = activity.getString(ResourceUtil.getStringId("q1_share_hint_facebook"));
                CallbackDispatcher.getInstance().notifyShareFailure(3003, msg);
            }
        } catch (Exception e) {
            CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + e.getMessage());
        }

    }


    /**
     * Unlike login, this keeps the given binding callback, so bindFacebookAccount routes to
     * bindWithToken. A null callback falls back to the route that reports the result as a login.
     * It returns silently when the Facebook SDK is not initialized.
     */
    public void bindFacebook(Activity activity, IQ1BindingCallback bindingCallback) {
        if (!FacebookSdk.isInitialized()) {
            return;
        }

        this.binding = true;

        this.bindingCallback = bindingCallback;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = (accessToken != null && !accessToken.isExpired());
        Logger.debug("isLoggedIn:" + isLoggedIn);

        if (isLoggedIn) {
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            fetchProfile(accessToken);

            bindFacebookAccount(token, userId);
        } else {
            getLoginManager().logInWithReadPermissions(activity, readPermissions);
        }
    }

    /**
     * Binds the Facebook account to the current user and reports only to bindingCallback, which
     * bindFacebookAccount has already checked is non-null.
     */
    private void bindWithToken(String token, String userId) {

        ServerApi.bindThirdParty(true, false, AppInfo.getAppId(), token, "1", userId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                UserStore store = UserStore.getInstance();
                Q1UserInfo userInfo = new Q1UserInfo(store.getUserId(),
                        store.getAccessToken(), Integer.parseInt(store.getLoginType()),
                        AppInfo.getPlatformId());
                try {
                    // Copies openinfo onto the user info; optString gives an empty string when the
                    // key is missing.
                    userInfo.setOpenInfo(jsonObject.optString("openinfo"));
                } catch (Exception e) {
                    //ignore
                }
                bindingCallback.onSuccess(userInfo);
                DialogManager.dismiss();
                super.onSuccess(jsonObject);
            }

            @Override
            public void onError(int errorCode, int subErrorCode) {
                // Error 6 calls hasBound instead of onError. Errors 4 and 5 also clear the
                // Facebook session before reporting a failure, and other errors report the same
                // failure text without calling the base handler.
                if (errorCode == 6) {
                    DialogManager.dismiss();
                    bindingCallback.hasBound();
                } else if (errorCode == 4 || errorCode == 5) {
                    clearCache();
                    bindingCallback.onError(ResourceUtil.getString("q1_tourist_binded_failure"));
                    super.onError(errorCode, subErrorCode);
                } else {
                    bindingCallback.onError(ResourceUtil.getString("q1_tourist_binded_failure"));
                }
            }
        }, new RequestHandler());

    }

    /**
     * Uses the same native-only rule and failure reporting as shareFileToFb, with the image taken
     * from an in-memory bitmap.
     */
    public void shareImage(Bitmap bitmap) {
        try {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
                shareDialog.show(content, ShareDialog.Mode.NATIVE);
            } else {
                String msg = activity.getString(ResourceUtil.getStringId("q1_share_hint_facebook"));
                CallbackDispatcher.getInstance().notifyShareFailure(3003, msg);
            }
        } catch (Exception e) {
            Log.e("Q1SDK", "shareImage2FB Fail: " + e.getMessage());
            CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + e.getMessage());
        }

    }


    //invite

    /**
     * load friends
     */
    private void loadFriends() {
        // Requests up to 5000 friends for the current token and only logs how many came back;
        // nothing is returned or stored.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(
                            JSONArray objects,
                            GraphResponse response) {
                        if (objects == null) {
                            Logger.warn("getFbFriends list is null //" + response.getJSONArray());
                        } else {
                            Logger.warn("getFbFriends" + objects.length() + " //" + response.getJSONArray());
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("limit", "5000");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * inviteFriends
     *
     * @param msg msg
     */
    public void inviteFriends(String msg) {
        // Returns silently when init did not build the game-request dialog.
        if (gameRequestDialog == null) {
            return;
        }
        // The friend request runs asynchronously and is not awaited, so the dialog opens before it
        // completes.
        loadFriends();
        GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                .setMessage(msg).setTitle("game title")
                .build();
        gameRequestDialog.show(gameRequestContent);
    }


}
