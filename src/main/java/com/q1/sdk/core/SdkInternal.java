/*
 * Holds the SDK's process-wide state as a lazily created singleton and routes each public call to
 * the login, binding, payment, sharing and reporting helpers. init has to succeed first: it stores
 * the activity and application, loads app info, sets the initialized flag and starts the helpers,
 * and many entry points return early until then. Calls that touch UI are posted to a main-looper
 * Handler, while a background thread counts app and game online seconds under the paused,
 * appTiming and gameTiming flags that onPause, onResume and reportAndTrack change. Game callbacks
 * are stored in CallbackDispatcher before each flow starts, and onActivityResult2 must receive the
 * host activity's results so that each result reaches the helper that started the flow.
 */
package com.q1.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.AnalyticsAgent;
import com.q1.sdk.callback.IQ1BindingCallback;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkGooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.AppConfig;
import com.q1.sdk.http.ReportManager;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.http.SessionManager;
import com.q1.sdk.core.permission.PermissionManager;
import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.core.task.TaskExecutor;
import com.q1.sdk.pay.google.GooglePayHelper;
import com.q1.sdk.pay.onestore.OneStorePayHelper;
import com.q1.sdk.prefs.LocaleManager;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.Q1RechargeView;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SdkInternal {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile SdkInternal instance;
    /**
     * Set to true only after init has passed checkInitParams, and nothing shown here sets it back,
     * so release does not make the SDK uninitialized again.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private Activity activity;
    private Application application;
    /**
     * Stays null until the asynchronous lookup started in init finishes, and stays null for good
     * if that lookup throws.
     */
    public static String advertisingId;
    private Q1SDKListener sdkListener;
    /**
     * Each counter is a number of seconds, raised once a second by timerThread while its timing
     * flag is on and the SDK is not paused.
     */
    public static volatile int gameOnlineTime = 0;
    public static volatile int appOnlineTime = 0;
    /**
     * Defaults to 0 until setRegionCode runs, and init passes it to AppConfig.
     */
    private int regionCode;
    /**
     * The loop never exits, so once init has started the thread it keeps running for the life of
     * the process. Its state is held only in the shared volatile flags.
     */
    private Thread timerThread = new Thread() {//计时器线程
        @Override
        public void run() {
            super.run();
            while (true) {
                // While paused, neither counter moves, even if its timing flag is still on.
                if (!paused) {
                    if (appTiming) {
                        appOnlineTime++;
                    }
                    if (gameTiming) {
                        gameOnlineTime++;
                    }

                }
                // An interrupt is only printed and the loop goes on, so interrupting this thread
                // does not stop it.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Set through setConfirmedFlag, cleared by every setRegionCode call, and read back by
     * isTourist.
     */
    private boolean confirmedFlag = false;//是否确认过区域
    private boolean debugMode = false;

    public boolean firstLoginFlag = false;//是否是首次登录
    private boolean googleAvailable = false;//当前设备配备了google服务

    /**
     * These flags are volatile because timerThread reads them while UI and game threads write
     * them.
     */
    private volatile boolean paused = false;
    private volatile boolean appTiming = false;
    private volatile boolean gameTiming = false;
    /**
     * Dialog and share calls go through this handler so they run on the UI thread whatever thread
     * the game calls from.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handed out by getScheduler and shut down by release, after which it takes no new tasks.
     */
    private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(3);

    public static SdkInternal getInstance() {
        if (instance == null) {
            synchronized (SdkInternal.class) {
                if (instance == null) {
                    instance = new SdkInternal();
                }
            }
        }
        return instance;
    }

    private SdkInternal() {

    }

    /**
     * On success the response is parsed into PaySwitch, whose pay mode the payment methods read
     * later to choose between a selection dialog and a direct purchase. Errors are logged and then
     * passed to the base ApiCallback.
     */
    private void requestConfig() {
        ServerApi.requestServerConfig(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                PaySwitch.parse(jsonObject);
                Logger.debug("requestConfig onResponse: " + jsonObject.toString());
            }

            @Override
            public void onError(int code, int msgCode) {
                Logger.debugWithTag("requestConfig", "error" + code);
                super.onError(code, msgCode);
            }
        }, new RequestHandler());
    }

    /**
     * Checks the app id before the key, so when both are empty only the app id hint is shown.
     */
    private boolean checkInitParams() {
        if (TextUtils.isEmpty(AppInfo.getAppId())) {
            ToastUtil.show(ResourceUtil.getStringId("Q1_Hint_InitAppIdNull"));
            return false;
        }

        if (TextUtils.isEmpty(AppInfo.getAppKey())) {
            ToastUtil.show(ResourceUtil.getStringId("Q1_Hint_InitAppKeyNull"));
            return false;
        }
        return true;
    }

    //通用提示框
    public void showTip(final String message) {
        // A null or empty message posts nothing.
        if (!TextUtils.isEmpty(message)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.showTip(message);
                }
            });
        }
    }

    //发送事件
    public void sendEvent(String event) {
        PermissionManager.getInstance().sendEvent(getActivity(), event);
    }

    public String getToken() {
        // Before init this returns an empty string, not the stored token.
        if (!initialized.get()) {
            Logger.warn("Q1SDK", "Please initialize SDK...");
            return "";
        }
        return LocaleManager.getToken();
    }

    public Q1SDKListener getListener() {
        return sdkListener;
    }

    public int getDeviceType() {
        return AppConfig.getDeviceType();
    }

    public int getRegionCode() {
        return regionCode;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduledExecutor;
    }

    public boolean hasUserId() {
        return !TextUtils.isEmpty(ToastUtil.getUserId());
    }

    public String getAccountName() {
        return ToastUtil.getDisplayName(ToastUtil.getUserName());
    }

    public boolean isGoogleAvailable() {
        return this.googleAvailable;
    }

    /**
     * True when TokenStore reports any pending count other than zero.
     */
    public boolean hasPendingOrder() {
        return TokenStore.getInstance().getPendingCount() != 0;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Stops both timing flags without zeroing the counters or pausing timerThread, and clears the
     * stored tokens, role data and both login helpers' caches.
     */
    public void release() {
        gameTiming = false;
        appTiming = false;
        firstLoginFlag = false;
        getInstance().getScheduler().shutdown();
        TokenStore.getInstance().clear();
        RoleTracker.clear();
        FacebookHelper.getInstance().clearCache();
        GoogleLoginHelper.getInstance().clearCache();
    }

    //关闭SDK对应UI
    public void closeUi() {
        dismissDialog();
    }

    public void onPause() {
        AnalyticsAgent.onPause();
        Logger.debug("----------------onPause---------------");
        Logger.debug("角色Id：" + RoleTracker.getRoleId());
        Logger.debug("上报app在线时长：" + appOnlineTime);
        Logger.debug("上报游戏在线时长：" + gameOnlineTime);
        ReportManager.onPause();
        paused = true;
    }

    /**
     * Only a preceding onPause sets paused, so a resume without a pause returns here and leaves
     * the counters running.
     */
    public void onResume() {
        Logger.debug("----------------onResume---------------");
        if (!paused) {
            return;
        }
        // Both counters restart from zero on each return to the foreground, so every foreground
        // period is measured alone.
        appOnlineTime = 0;
        gameOnlineTime = 0;
        ReportManager.onResume();
        AnalyticsAgent.onResume();
        paused = false;
    }

    public void onStop() {
        AnalyticsAgent.onStop();
    }

    /**
     * The stored token time is in seconds. The token counts as valid when it is non-empty and less
     * than 86400 seconds old. For example, 3600 seconds old is valid, while 90000 seconds old is
     * not.
     */
    public boolean isTokenValid() {
        String token = TokenStore.getInstance().getToken();
        long lastUpdateTimeSeconds = TokenStore.getInstance().getTokenTime();
        return !TextUtils.isEmpty(token) && (System.currentTimeMillis() / 1000 - lastUpdateTimeSeconds) < 24 * 3600;
    }

    public void logout() {
        PermissionManager.getInstance().logout(getActivity());
    }

    public void showUserCenter() {
        DialogManager.showUserCenter();
    }

    //显示账号信息弹窗
    public void showAccountPanel() {
        // Does nothing before init. When logged out it shows a toast only if an activity has been
        // stored.
        if (!initialized.get()) {
            return;
        }

        if (!ToastUtil.isLoggedIn()) {
            if (activity != null) {
                Toast.makeText(activity, "请先登录.....", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Validity is checked when the posted runnable runs, not when the call is made.
                if (isTokenValid()) {
                    DialogManager.showAccountInfo();
                } else {
                    DialogManager.showLoginPanel();
                }
            }
        });
    }

    public String getAccountId() {
        return ToastUtil.getAccountId();
    }

    /**
     * act must not be null, because the already-initialized branch calls act.equals. Repeat calls
     * are allowed and only swap in a new activity.
     */
    public boolean init(final Activity act) {
        Logger.debug("sdk init is begin");
        // Starting the thread only when it is not alive keeps a second init from calling start
        // twice, which Thread would reject.
        if (timerThread != null && !timerThread.isAlive()) {
            timerThread.start();
        }
        // appTiming is set before the initialized check, so a repeat init also turns app timing
        // back on.
        appTiming = true;
        if (initialized.get()) {
            if (!act.equals(getActivity())) {
                // Dialogs tied to the old activity are closed before the new one replaces it.
                dismissDialog();
                this.activity = act;
                this.application = act.getApplication();
            }
            return true;
        }
        // The activity and application are stored before validation and cleared again if it fails.
        // initialized then stays false, so a later init can retry.
        this.application = act.getApplication();
        this.activity = act;
        if (!checkInitParams()) {
            this.application = null;
            this.activity = null;
            return false;

        }
        Logger.info("language: " + LocaleManager.getLanguage());
        // -1 means no stored language, and then the device locale is left as it is.
        if (LocaleManager.getLanguage() != -1) {
            changeLanguage(LocaleManager.getLanguage());
        }
        AppInfo.load();
        initialized.compareAndSet(false, true);
        // The key is read after AppInfo.load. An empty key is treated as a first run and triggers
        // reportActivation below.
        final String key = AppInfo.getKey();

        TaskExecutor.execute(new InitTask());
        // Pushes any region set before init, since setRegionCode updates AppConfig only once
        // initialized is true.
        AppConfig.setRegionCode(regionCode);
        SessionManager.init(act);
        requestConfig();

        this.googleAvailable = GoogleServiceChecker.isAvailable();

        ReportManager.init();
        if (TextUtils.isEmpty(key)) {
            ReportManager.reportActivation();
        }

        GooglePayHelper.getInstance().init(act);
        OrderHelper.getInstance().init(act);
        FacebookHelper.getInstance().init(act);
        OneStorePayHelper.getInstance().init(act);
        // The advertising id is looked up on TaskExecutor, off the calling thread, and any
        // exception is only printed, leaving advertisingId unchanged.
        TaskExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    advertisingId = AdvertisingIdProvider.get(act).getId();
                    Logger.debug("gadid:" + advertisingId);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        return true;
    }

    public boolean bindWithFlag(String flag) {
        return PermissionManager.getInstance().checkPermission(getActivity(), flag);
    }

    public void sendExtraData(String referrer) {
        FacebookHelper.getInstance().inviteFriends(referrer);
    }

    /**
     * Returns confirmedFlag, which setConfirmedFlag sets and setRegionCode clears.
     */
    public boolean isTourist() {
        return confirmedFlag;
    }

    public Context getContext() {
        return application;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setConfirmedFlag(boolean flag) {
        this.confirmedFlag = flag;
    }

    /**
     * Only visitor accounts may bind, and others get a toast. Type 1 binds a Google account, type
     * 2 starts FacebookHelper.login with true, and any other type shows the user center.
     */
    public void bindAccount(int type) {
        if (!ToastUtil.isVisitor()) {
            Toast.makeText(getActivity(), ResourceUtil.getStringId("q1_visitor_bind_link"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (type == 1) {
            GoogleLoginHelper.getInstance().login(getActivity(), new GoogleLoginHelper.GoogleLoginCallback() {
                @Override
                public void onSuccess(final String idToken, String email, String userId) {
                    // The Google id token goes to the server as the bind token and the user id as
                    // the open id, and the email is not used.
                    ServerApi.bindThirdParty(true, false, AppInfo.getChannelId(), idToken, "2", userId, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            super.onSuccess(jsonObject);
                            Toast.makeText(getActivity(), ResourceUtil.getStringId("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(int code, int msgCode) {
                            // Code 6 gets its own handling. With the bind switch on, a conflict
                            // dialog is shown with the same id token and user id. Otherwise a
                            // toast is formatted with "Google", and any failure while building it
                            // is ignored. Every other code goes to the base ApiCallback.
                            if (code == 6) {
                                DialogManager.dismissLoading();
                                if (AppInfo.isBindSwitchEnabled()) {
                                    DialogManager.showBindConflict(true, AppInfo.getChannelId(), idToken, "2", userId);
                                } else {
                                    try {
                                        String msg = getContext().getResources().getString(ResourceUtil.getStringId("q1_tourist_binded_toast"), "Google");
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {

                                    }
                                }
                            } else {
                                super.onError(code, msgCode);
                            }
                        }
                    }, new RequestHandler());
                }

                @Override
                public void onAccountMissing() {
                    Log.e("Marlo", "Google Login onFailure");
                    Toast.makeText(getActivity(), "Bind Failure", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int code) {
                    Toast.makeText(getActivity(), "Bind Failure " + code, Toast.LENGTH_LONG).show();
                }
            });
        } else if (type == 2) {
            FacebookHelper.getInstance().login(getActivity(), true);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.showUserCenter();
                }
            });
        }
    }

    //分享文本
    public void shareText(final String url, IQ1SdkShareCallback callback) {
        // The share callback is registered even when the url is empty, and in that case no share
        // starts.
        CallbackDispatcher.getInstance().setShareCallback(callback);
        if (!TextUtils.isEmpty(url)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FacebookHelper.getInstance().shareUrl(url);
                }
            });
        }
    }

    public void dismissDialog() {
        DialogManager.dismissAll();
    }

    /**
     * Uses the Google id token for ServerApi.openLogin, not for a bind. Result handling is left to
     * a plain ApiCallback. A missing account reports 2002 "Cancel" and any other failure reports
     * 2003 "Failure" through the stored login callback.
     */
    public void bindGoogle(final IQ1SdkLoginCallback callback) {
        if (!initialized.get()) {
            return;
        }
        CallbackDispatcher.getInstance().setLoginCallback(callback);
        GoogleLoginHelper.getInstance().login(getActivity(), new GoogleLoginHelper.GoogleLoginCallback() {
            @Override
            public void onSuccess(final String idToken, String email, String userId) {
                ServerApi.openLogin(false, AppInfo.getChannelId(), idToken, "2", userId, new ApiCallback(), new RequestHandler());
            }

            @Override
            public void onAccountMissing() {
                CallbackDispatcher.getInstance().notifyLoginError(2002, "Cancel");
            }

            @Override
            public void onFailure(int code) {
                CallbackDispatcher.getInstance().notifyLoginError(2003, "Failure");
            }
        });
    }

    /**
     * Logs in with empty credentials, and LoginCallbackHandler delivers the result to the login
     * callback stored just before.
     */
    public void loginAsVisitor(IQ1SdkLoginCallback callback) {
        if (!initialized.get()) {
            return;
        }

        CallbackDispatcher.getInstance().setLoginCallback(callback);
        ServerApi.login("", "", new LoginCallbackHandler(), new RequestHandler(), false);
    }

    public void reportEvent(int type, int eventId, String eventKey, int eventValue, String extData) {
        ReportManager.reportEvent(type, eventId, eventKey, eventValue, extData);
        RoleTracker.update(eventId, eventKey, eventValue);
    }

    /**
     * confirmedFlag is cleared on every call, even when the code is unchanged. Only a changed code
     * is stored and resets the session. For example, setRegionCode(2) before init stores 2 and
     * resets the session, and init later passes 2 to AppConfig.
     */
    public void setRegionCode(int regionCode) {
        Logger.info("oldCode " + this.regionCode + ",regionCode " + regionCode);
        this.confirmedFlag = false;
        if (this.regionCode != regionCode) {
            this.regionCode = regionCode;
            if (initialized.get()) {
                AppConfig.setRegionCode(regionCode);
            }
            SessionManager.reset();
        }
    }

    public String getResourceString(int resId) {
        return getActivity().getString(resId);
    }

    public void reportLog(int type, int eventId, String eventKey, int eventValue, String extData) {
        ReportManager.reportLog(type, eventId, eventKey, eventValue, extData);
        RoleTracker.update(eventId, eventKey, eventValue);
    }

    /**
     * Every login type shows auto login when isTokenValid holds. Otherwise type 1 shows the login
     * panel, 3 the account panel, 4 the quick panel, and any other type the default panel.
     */
    public void loginByType(IQ1SdkLoginCallback callback) {
        if (!initialized.get()) {
            return;
        }
        CallbackDispatcher.getInstance().setLoginCallback(callback);
        int type = AppInfo.getLoginType();
        if (type == 1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isTokenValid()) {
                        DialogManager.showAutoLogin();
                    } else {
                        DialogManager.showLoginPanel();
                    }
                }
            });
        } else if (type == 3) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isTokenValid()) {
                        DialogManager.showAutoLogin();
                    } else {
                        DialogManager.showAccountLoginPanel();
                    }
                }
            });
        } else if (type == 4) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isTokenValid()) {
                        DialogManager.showAutoLogin();
                    } else {
                        DialogManager.showQuickLoginPanel();
                    }
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isTokenValid()) {
                        DialogManager.showAutoLogin();
                    } else {
                        DialogManager.showDefaultLoginPanel();
                    }
                }
            });
        }
    }

    public void requestPermission(String permission, IQ1PermissionCallback callback) {
        PermissionManager.getInstance().requestPermission(getActivity(), permission, callback);
    }

    public void showFloatView(final boolean show) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.showFloatView(show);
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * As in shareText, the callback is registered even when path is empty, and then nothing is
     * shared.
     */
    public void shareLink(final String path, IQ1SdkShareCallback callback) {
        CallbackDispatcher.getInstance().setShareCallback(callback);
        if (!TextUtils.isEmpty(path)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FacebookHelper.getInstance().shareFileToFb(path);
                }
            });
        }
    }

    public void shareImage(final Bitmap bitmap, IQ1SdkShareCallback callback) {
        CallbackDispatcher.getInstance().setShareCallback(callback);
        if (bitmap != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FacebookHelper.getInstance().shareImage(bitmap);
                }
            });
        }
    }

    /**
     * The bytes are decoded on the main thread with default options before being shared. A null or
     * empty array posts nothing.
     */
    public void shareImageBytes(final byte[] imageBytes, IQ1SdkShareCallback callback) {
        CallbackDispatcher.getInstance().setShareCallback(callback);
        if (imageBytes != null && imageBytes.length > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 创建位图选项
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // 将字节数组转换为位图并使用选项
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    FacebookHelper.getInstance().shareImage(bmp);
                }
            });
        }
    }

    /**
     * A non-visitor gets onError at once. Type 1 clears the Google helper's cache and logs in
     * through GoogleBindingCallback. Type 2 clears the Facebook helper's cache and binds. Any
     * other type does nothing, and the callback is never called.
     */
    public void bindAccountWithCallback(int type, IQ1BindingCallback callback) {
        if (!ToastUtil.isVisitor()) {
            callback.onError("Your account isn't a visitor!");
            return;
        }

        if (type == 1) {
            GoogleLoginHelper.getInstance().clearCache();
            GoogleLoginHelper.getInstance().login(getActivity(), new GoogleBindingCallback(this, callback));
        } else if (type == 2) {
            // 处理 Facebook 绑定
            Log.e("Q1SDK", "fb  bind");
            FacebookHelper.getInstance().clearCache();
            FacebookHelper.getInstance().bindFacebook(getActivity(), callback);
        }
    }

    /**
     * Only clears both login helpers' caches, with no view calls.
     */
    public void hideFloatViews() {
        GoogleLoginHelper.getInstance().clearCache();
        FacebookHelper.getInstance().clearCache();
    }

    /**
     * Unlike bindAccount type 2, this calls FacebookHelper.login with false, and the result
     * reaches the login callback stored here.
     */
    public void openLogin(IQ1SdkLoginCallback callback) {
        if (!initialized.get()) {
            return;
        }
        CallbackDispatcher.getInstance().setLoginCallback(callback);
        FacebookHelper.getInstance().login(getActivity(), false);
    }

    /**
     * The record report is picked by goodsDesc: the plain version when it is empty, otherwise the
     * Ext version with goodsDesc as the currency argument. Unlike the other pay methods, this one
     * does not check initialized.
     */
    public void payMarket(int productPriceId, String productId, int orderAmount, String roleId, String extData, String goodsName, String goodsDesc, IQ1SdkPayCallback callback) {
        if (TextUtils.isEmpty(goodsDesc)) {
            reportPayRecord(productPriceId, productId, orderAmount, roleId, extData, goodsName);
        } else {
            reportPayRecordExt(productPriceId, productId, orderAmount, roleId, extData, goodsName, goodsDesc);
        }
        CallbackDispatcher.getInstance().setPayCallback(callback);
        OrderHelper.getInstance().pay(productPriceId + "", productId, orderAmount + "", roleId, extData, goodsName, goodsDesc);
    }

    /**
     * Same as payWithGoogleCallback with no Google Pay callback.
     */
    public void pay(final int productPriceId, final String productId,
                    final String priceUsd, final String roleId,
                    final String extData, final String developerPayload,
                    final int orderAmount, final String goodsDesc, IQ1SdkPayCallback callback) {
        payWithGoogleCallback(productPriceId, productId, priceUsd, roleId, extData, developerPayload, orderAmount, goodsDesc, callback, null);
    }

    public void payWithGoogleCallback(final int productPriceId, final String productId,
                                      final String priceUsd, final String roleId,
                                      final String extData, final String developerPayload,
                                      final int orderAmount,
                                      final String goodsDesc, IQ1SdkPayCallback callback,
                                      IQ1SdkGooglePayCallback googlePayCallback) {
        // Before init this returns without calling the pay callback and without reporting.
        if (!initialized.get()) {
            return;
        }
        CallbackDispatcher.getInstance().setPayCallback(callback);
        // Pay type 0 opens the recharge view, 2 goes through OrderHelper, 3 goes through
        // OneStorePayHelper, and any other value goes to the Google branch.
        if (AppInfo.getPayType() == 0) {
            Intent intent = Q1RechargeView.createIntent(productPriceId, productId, priceUsd, roleId, extData, developerPayload);
            // A visitor in pay mode 1 sees the recharge view as a dialog. Everyone else starts it
            // as an activity with request code 1.
            if (ToastUtil.isVisitor() && PaySwitch.getPayMode() == 1) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.showRecharge(intent);
                    }
                });
            } else {
                SdkInternal.getInstance().getActivity().startActivityForResult(intent, 1);
            }
        } else if (AppInfo.getPayType() == 2) {
            OrderHelper.getInstance().pay(productPriceId + "", productId, priceUsd, roleId, extData, developerPayload, goodsDesc);
        } else if (AppInfo.getPayType() == 3) {
            OneStorePayHelper.getInstance().pay(productPriceId + "", productId, priceUsd, roleId, extData, developerPayload, goodsDesc);
        } else {
            // A visitor with any pay mode other than 0 gets the payment selection dialog.
            // Otherwise the optional Google Pay callback is stored and the purchase starts
            // directly.
            if (ToastUtil.isVisitor() && PaySwitch.getPayMode() != 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.showPaySelect(productPriceId + "", productId, priceUsd, roleId, extData, developerPayload, goodsDesc);
                    }
                });
            } else {
                if (googlePayCallback != null) {
                    CallbackDispatcher.getInstance().setSdkGooglePayCallback(googlePayCallback);
                }
                GooglePayHelper.getInstance().pay(getActivity(), productPriceId + "",
                        productId, priceUsd,
                        roleId, extData,
                        developerPayload, goodsDesc);
            }
        }
        // The pay report runs after dispatch in every branch, including the dialog branches, and
        // uses the currency version when goodsDesc is not empty.
        if (TextUtils.isEmpty(goodsDesc)) {
            ReportManager.reportPay(productPriceId, productId, priceUsd, roleId, extData, developerPayload, orderAmount);
        } else {
            ReportManager.reportPayWithCurrency(productPriceId, productId, priceUsd, roleId, extData, developerPayload, orderAmount, goodsDesc);
        }
    }

    public void payOneStore(final int productPriceId, final String productId,
                            final String priceUsd, final String roleId,
                            final String extData, final String developerPayload,
                            final String goodsDesc, IQ1SdkPayCallback callback) {
        if (!initialized.get()) {
            Logger.debug("Marlo: 请先初始化SDK，再充值!");
            return;
        }
        // Here the record is reported before the purchase starts, with the price passed through as
        // a string.
        reportPayRecordStr(productPriceId, productId, priceUsd, roleId, extData, developerPayload, goodsDesc);
        CallbackDispatcher.getInstance().setPayCallback(callback);
        OneStorePayHelper.getInstance().pay(productPriceId + "", productId, priceUsd, roleId, extData, developerPayload, goodsDesc);
    }

    public void payGoogle(int productPriceId, String productId, int amountUsd, String roleId, String extData, String orderId, IQ1GooglePayCallback callback) {
        if (!initialized.get()) {
            Logger.debug("Marlo: 请先初始化SDK，再充值!");
            return;
        }

        // The purchase always uses "USD" as its currency, and the int amount is sent as a string.
        reportPayRecord(productPriceId, productId, amountUsd, roleId, extData, orderId);
        CallbackDispatcher.getInstance().setGooglePayCallback(callback);
        GooglePayHelper.getInstance().pay(getActivity(), productPriceId + "", productId, amountUsd + "", roleId, extData, orderId, "USD");
    }

    public void payGoogleWithCurrency(final int productPriceId, final String productId,
                                      final int priceUsd, final String roleId,
                                      final String extData, final String developerPayload,
                                      final String currency, IQ1GooglePayCallback callback) {
        if (!initialized.get()) {
            Logger.debug("Marlo: 请先初始化SDK，再充值!");
            return;
        }
        CallbackDispatcher.getInstance().setGooglePayCallback(callback);
        // & does not short-circuit, so isVisitor is evaluated even when pay mode is 0. The dialog
        // is posted to mainHandler, as in pay.
        if (PaySwitch.getPayMode() != 0 & ToastUtil.isVisitor()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.showPaySelect(productPriceId + "",
                            productId, priceUsd + "",
                            roleId, extData,
                            developerPayload, currency);
                }
            });
        } else {
            GooglePayHelper.getInstance().pay(getActivity(), productPriceId + "",
                    productId, priceUsd + "",
                    roleId, extData,
                    developerPayload, currency);
        }
        // Reported after dispatch, whether the dialog or the direct purchase was chosen, and
        // without the currency.
        reportPayRecord(productPriceId, productId, priceUsd, roleId, extData, developerPayload);
    }

    /**
     * The int amount is turned into a string, and the current role data from RoleTracker is
     * attached.
     */
    public void reportPayRecord(int productPriceId, String productId, int amountUsd, String roleId, String extData, String orderId) {
        ReportManager.reportPayRecord(productPriceId, productId, amountUsd + "", roleId, extData, orderId, RoleTracker.getRoleData());
    }

    public void reportPayRecordExt(int productPriceId, String productId, int amountUsd, String roleId, String extData, String orderId, String currency) {
        ReportManager.reportPayRecordExt(productPriceId, productId, amountUsd + "", roleId, extData, orderId, RoleTracker.getRoleData(), currency);
    }

    /**
     * Matches reportPayRecordExt, except that the amount is already a string.
     */
    public void reportPayRecordStr(int productPriceId, String productId, String amountUsd, String roleId, String extData, String orderId, String currency) {
        ReportManager.reportPayRecordExt(productPriceId, productId, amountUsd, roleId, extData, orderId, RoleTracker.getRoleData(), currency);
    }

    /**
     * Goes through the application context, which is null before a successful init.
     */
    Object getSystemService(String key) {
        return getContext().getSystemService(key);
    }

    public void reportAndTrack(int type, int eventId, String eventKey, int eventValue, String extData, String positionId, String positionName) {
        ReportManager.reportAndTrack(type, eventId, eventKey, eventValue, extData, positionId, positionName);
        RoleTracker.update(eventId, eventKey, eventValue);
        // "login" turns game timing on and marks the first login. "switchRole" zeroes both
        // counters, turns app timing on and game timing off, and unpauses, so game seconds count
        // again only after the next "login".
        if (TextUtils.equals("login", positionId)) {
            gameTiming = true;
            if (!firstLoginFlag) {
                firstLoginFlag = true;
            }
        } else if (TextUtils.equals("switchRole", positionId)) {
            appOnlineTime = 0;
            gameOnlineTime = 0;
            appTiming = true;
            gameTiming = false;
            paused = false;
        }

    }

    public void reportRoleEvent(int currencyType, int currencyAmount, String roleId, int gameLevel, String extData) {
        ReportManager.reportRoleEvent(currencyType, currencyAmount, roleId, gameLevel, extData);
        // Uses the same three-argument RoleTracker.update as reportEvent, with currencyAmount,
        // roleId and gameLevel in place of the event fields.
        RoleTracker.update(currencyAmount, roleId, gameLevel);
    }

    public void reportDeviceEvent(int type, String deviceModel, int ramUsage, String extData, int romSize, String customDeviceId) {
        ReportManager.reportDeviceEvent(type, deviceModel, ramUsage, extData, romSize, customDeviceId);
        // Also reuses that update, passing ramUsage, extData and romSize.
        RoleTracker.update(ramUsage, extData, romSize);
    }

    public void reportEventS(String eventName, String customValue) {
        ReportManager.reportCustomEvent(eventName, customValue);
    }

    public void setListener(Q1SDKListener listener) {
        sdkListener = listener;
    }

    /**
     * Every result goes to the Facebook callback manager first, if one exists. Request code 8736
     * then goes only to GoogleLoginHelper and returns early, so the pay helpers and OrderHelper
     * never see it.
     */
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        Logger.debug("SdkInternal onActivityResult requestCode: " + requestCode + "resultCode: " + resultCode);
        if (FacebookHelper.getInstance().getCallbackManager() != null) {
            FacebookHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 8736) {
            GoogleLoginHelper.getInstance().handleLoginResult(resultCode, data);
            return;
        }

        // The Google Pay helper gets the result only when it is set up and the code is its own
        // REQUEST_CODE.
        if (GooglePayHelper.getInstance().isSetup()) {
            if (requestCode == GooglePayHelper.REQUEST_CODE) {
                Logger.debug("SdkInternal onActivityResult GooglePayHelper");
                GooglePayHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
            }
        }
        if (requestCode == 1024) {
            OneStorePayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        // OrderHelper gets every result that reached this point, including those already passed to
        // the pay helpers above.
        OrderHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    //语言设置
    public boolean changeLanguage(int code) {
        Logger.info("changeLanguage: " + code);
        boolean result = true;
        Locale locale;
        if (code == 1) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (code == 2) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = Locale.ENGLISH;
        }
        try {
            Resources resources = getActivity().getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            LocaleManager.setLanguage(code);
        } catch (Exception e) {
            Logger.info(e.getMessage());
            result = false;
        }
        return result;
    }
}
