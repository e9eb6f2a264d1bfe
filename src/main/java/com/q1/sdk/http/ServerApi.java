/*
 * Wraps the SDK's account, identity and payment server calls. Private builders fill a parameter
 * map with the app ID, a UUID from ToastUtil and a time value, add an MD5 sign over selected
 * fields ending with the app key (or a key=value string ending with the pay key for purchases),
 * and send it through HttpExecutor under a numeric command. Public entry points check the network
 * first; when offline they show a toast and return without calling the callback. Otherwise they
 * run the builder on the background executor and pass the JSON reply to TaskFactory.dispatch, to
 * wrapCallbackTask or wrapJsonTask, or to the login and bind handlers that also store user state
 * in UserManager and notify CallbackDispatcher. The ResultCodeChecker singleton is the shared
 * static state that maps a command and result code to success or a message resource.
 */
package com.q1.sdk.http;

import android.text.TextUtils;

import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.CryptoUtil;
import com.q1.sdk.core.FacebookHelper;
import com.q1.sdk.core.GoogleLoginHelper;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.core.UserManager;
import com.q1.sdk.core.task.Continuation;
import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.core.task.TaskExecutor;
import com.q1.sdk.ui.DialogManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class ServerApi {

    /**
     * Fetched once when the class loads and shared by the result handlers and task wrappers below,
     * which ask it whether a code means success and which message resource id fits a command and
     * code pair.
     */
    private static ResultCodeChecker resultCodes = ResultCodeChecker.getInstance();

    /**
     * Sends command 21 for the user ID UserManager holds when the background task runs. The sign
     * covers appId, uuid, userId, email and timestamp, then appKey, so emailtitle and emailbody
     * travel unsigned; sendEmailCode passes empty strings for both.
     */
    private static JSONObject buildEmailParams(String email, String subject, String content) {
        HashMap<String, Object> params = new HashMap<>();
        String timestamp = ToastUtil.getTime();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String userId = UserManager.getInstance().getUserId();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("UserID", userId);
        params.put("email", email);
        params.put("emailtitle", subject);
        params.put("emailbody", content);
        params.put("time", timestamp);

        String digest = ToastUtil.md5(appId + uuid + userId + email + timestamp + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(21, params);
    }


    /**
     * Builds the request that binds an ID card number to the current user.
     *
     * @param phone
     * @param verify_code
     * @param idCardNo
     */
    private static JSONObject buildIdCardBindParams(String phone, String verify_code, String idCardNo) {
        HashMap<String, Object> params = new HashMap<>();
        String timestamp = ToastUtil.getTime();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        // Read on the background thread when the task runs, so the request carries whichever user
        // ID UserManager holds at that moment rather than when the public method was called.
        String userId = UserManager.getInstance().getUserId();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("UserID", userId);
        params.put("phoneNumber", phone);
        params.put("verifyCode", verify_code);
        params.put("IDCardNO", idCardNo);
        params.put("time", timestamp);

        // IDCardNO is sent but left out of the digest. Only appId, uuid, userId, phone,
        // verify_code, timestamp and appKey are joined, in that order, so adding or reordering any
        // of them changes the sign.
        String digest = ToastUtil.md5(appId + uuid + userId + phone + verify_code + timestamp + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(20, params);
    }

    /**
     * Sends command 2. Which fields are filled and signed depends on whether a username is given;
     * Userbind is fixed to "0" in both cases and is not part of the sign.
     */
    private static JSONObject buildLoginParams(String username, String password) {
        HashMap<String, Object> params = new HashMap<>();

        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String timestamp = ToastUtil.getTime();
        params.put("GameID", appId);
        // PID is turned into a string here, while most other builders put the int from
        // AppInfo.getPid() into the map unchanged.
        params.put("PID", String.valueOf(AppInfo.getPid()));
        params.put("Radid", AppInfo.getRadid());
        params.put("Rsid", AppInfo.getRsid());
        params.put("UUID", uuid);
        params.put("time", timestamp);

        String digest;
        // TextUtils.isEmpty treats null and "" alike. With a username, the sign is md5(appId +
        // uuid + username + encrypted password + timestamp + appKey); with username "" it shrinks
        // to md5(appId + uuid + timestamp + appKey), and both credential fields are sent as empty
        // strings.
        if (!TextUtils.isEmpty(username)) {
            params.put("username", username);
            // This login path uses CryptoUtil.encryptPassword, while register, reset and
            // change-password use CryptoUtil.encodeBytes; the transformed value, not the plain
            // password, is what goes into both the map and the digest.
            String en_password = CryptoUtil.encryptPassword(password);
            params.put("Password", en_password);

            digest = ToastUtil.md5(appId + uuid + username + en_password + timestamp + appKey);
        } else {
            params.put("username", "");
            params.put("Password", "");
            digest = ToastUtil.md5(appId + uuid + timestamp + appKey);
        }
        params.put("Userbind", "0");
        params.put("sign", digest);
        return HttpExecutor.get(2, params);
    }

    /**
     * Sends command 16 with the given value placed in the username field. The sign joins gameId,
     * uuid, that value, timestamp and key, in that order.
     */
    private static JSONObject buildUserQueryParams(String userId) {
        HashMap<String, Object> params = new HashMap<>();
        String uuid = ToastUtil.getUuid();
        String gameId = AppInfo.getAppId();
        String timestamp = ToastUtil.getTime();
        String key = AppInfo.getAppKey();
        String digest = ToastUtil.md5(gameId + uuid + userId + timestamp + key);

        params.put("GameID", gameId);
        params.put("UUID", uuid);
        params.put("time", timestamp);
        params.put("username", userId);
        params.put("sign", digest);

        return HttpExecutor.get(16, params);
    }

    /**
     * Requests a phone verification code under command 3. The sign covers appId, uuid, phone and
     * time, then appKey.
     */
    private static JSONObject buildPhoneCodeParams(String phone) {
        HashMap<String, Object> params = new HashMap<>();

        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String time = ToastUtil.getTime();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("phoneNumber", phone);

        String digest = ToastUtil.md5(appId + uuid + phone + time + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(3, params);
    }

    /**
     * Sends command 4. Userbind holds the caller's type as an int, while buildRegisterParams sends
     * its type as a string. The AppInfo fields PID, recommendUserId, Puid, Radid and Rsid are sent
     * but do not enter the sign, which covers only appId, uuid, phone, verify_code and time, then
     * appKey.
     */
    private static JSONObject buildBindPhoneParams(String phone, String verify_code, int type) {
        HashMap<String, Object> params = new HashMap<>();

        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String time = ToastUtil.getTime();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("phoneNumber", phone);
        params.put("verifyCode", verify_code);
        params.put("Userbind", type);

        params.put("PID", AppInfo.getPid());
        params.put("recommendUserId", AppInfo.getRecommendUserId());
        params.put("Puid", AppInfo.getPuid());
        params.put("Radid", AppInfo.getRadid());
        params.put("Rsid", AppInfo.getRsid());

        String digest = ToastUtil.md5(appId + uuid + phone + verify_code + time + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(4, params);
    }

    /**
     * Sends command 7. The password is turned into bytes with the platform default charset (UTF-8
     * on Android) and encoded by CryptoUtil.encodeBytes; a null password throws here, on the
     * background thread, before anything is sent.
     */
    private static JSONObject buildRegisterParams(String username, String password, int type) {
        HashMap<String, Object> params = new HashMap<>();

        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String time = ToastUtil.getTime();
        String rePassword = CryptoUtil.encodeBytes(password.getBytes());
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("username", username);
        params.put("Password", rePassword);
        // Appending an empty string turns the int into text, so type 1 is sent as "1".
        params.put("Userbind", type + "");

        params.put("recommendUserId", AppInfo.getRecommendUserId());
        params.put("Puid", AppInfo.getPuid());
        params.put("Radid", AppInfo.getRadid());
        params.put("Rsid", AppInfo.getRsid());
        params.put("PID", AppInfo.getPid());

        // The encoded password, not the plain one, enters the digest, together with appId, uuid,
        // username and time, then appKey; the AppInfo fields added above are not signed.
        String digest = ToastUtil.md5(appId + uuid + username + rePassword + time + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(7, params);
    }

    /**
     * Sends command 13 with the real name URL-encoded as UTF-8, so a name with spaces or non-ASCII
     * letters arrives percent-encoded. The name is not part of the sign, which covers appId, uuid,
     * userId, id_card and timestamp, then appKey.
     */
    private static JSONObject buildIdentityParams(String name, String id_card) {
        HashMap<String, Object> params = new HashMap<>();

        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String timestamp = ToastUtil.getTime();
        String userId = UserManager.getInstance().getUserId();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("UserID", userId);
        // UTF-8 is a charset every Java platform must support, so this catch is not expected to
        // run; if it did, trueName would simply be missing from the request.
        try {
            params.put("trueName", URLEncoder.encode(name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("IDCardNo", id_card);
        params.put("time", timestamp);

        // The digest is forced to lowercase here, as in buildResetPasswordParams, so the sent sign
        // is lowercase whatever case md5 returns.
        String digest = ToastUtil.md5(appId + uuid + userId + id_card + timestamp + appKey).toLowerCase();
        params.put("sign", digest);
        return HttpExecutor.get(13, params);
    }

    /**
     * Sends command 22. The email and verify_code are signed along with appId, uuid, userId and
     * timestamp, then appKey, while IDCardNO is sent unsigned.
     */
    private static JSONObject buildEmailResetParams(String email, String verify_code, String idCardNo) {
        HashMap<String, Object> params = new HashMap<>();

        String timestamp = ToastUtil.getTime();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String userId = UserManager.getInstance().getUserId();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("UserID", userId);
        params.put("email", email);
        params.put("IDCardNO", idCardNo);
        params.put("verifyCode", verify_code);
        params.put("time", timestamp);

        String digest = ToastUtil.md5(appId + uuid + userId + email + verify_code + timestamp + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(22, params);
    }

    /**
     * Sends command 19 for the current user's ID and the given phone. The sign covers appId, uuid,
     * userId, phone and time, then appKey.
     */
    private static JSONObject buildPhoneResetParams(String phone) {
        HashMap<String, Object> params = new HashMap<>();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String time = ToastUtil.getTime();
        String userId = UserManager.getInstance().getUserId();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("UserID", userId);
        params.put("phoneNumber", phone);
        params.put("time", time);

        String digest = ToastUtil.md5(appId + uuid + userId + phone + time + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(19, params);
    }

    /**
     * Builds the request that sets a new password using a phone verification code.
     *
     * @param phone
     * @param verifycode
     * @param pass
     * @param type
     */
    private static JSONObject buildResetPasswordParams(String phone, String verifycode, String pass, int type) {

        // Encoded with encodeBytes like the register and change-password paths; a null pass throws
        // here before the map is built.
        String pWord = CryptoUtil.encodeBytes(pass.getBytes());

        HashMap<String, Object> params = new HashMap<>();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String time = ToastUtil.getTime();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        // The keys in this request start with a capital letter (PhoneNumber, VerifyCode, UserBind)
        // where other builders use phoneNumber, verifyCode and Userbind.
        params.put("PhoneNumber", phone);
        params.put("VerifyCode", verifycode);
        params.put("password", pWord);
        // Sent as a string, so type 2 becomes "2".
        params.put("UserBind", String.valueOf(type));

        params.put("PID", AppInfo.getPid());
        params.put("recommendUserId", AppInfo.getRecommendUserId());
        params.put("Puid", AppInfo.getPuid());
        params.put("Radid", AppInfo.getRadid());
        params.put("Rsid", AppInfo.getRsid());

        params.put("time", time);

        // The sign joins appId, uuid, phone, verifycode, the encoded password and time, then
        // appKey, and is lowercased. The AppInfo fields and UserBind are not signed.
        String digest = ToastUtil.md5(appId + uuid + phone + verifycode + pWord + time + appKey).toLowerCase();
        params.put("sign", digest);

        return HttpExecutor.get(12, params);
    }

    /**
     * Sends command 15 with the language from ToastUtil and a flag derived from Radid. The sign
     * covers only appId, uuid and time, then appKey.
     */
    private static JSONObject buildServerConfigParams() {

        HashMap<String, Object> params = new HashMap<>();
        String time = ToastUtil.getTime();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();

        params.put("GameID", appId);
        params.put("PID", AppInfo.getPid());
        params.put("Language", ToastUtil.getLanguage());
        params.put("UUID", uuid);
        params.put("time", time);
        // IsAD is 0 when Radid is null or empty and 1 otherwise; for example Radid "abc" sends 1.
        params.put("IsAD", TextUtils.isEmpty(AppInfo.getRadid()) ? 0 : 1);

        String digest = ToastUtil.md5(appId + uuid + time + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(15, params);
    }

    /**
     * Sends command 8 with no account fields at all. Its sign has the same shape as an
     * empty-username login: md5(appId + uuid + timestamp + appKey).
     */
    private static JSONObject buildGuestLoginParams() {
        HashMap<String, Object> params = new HashMap<>();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String timestamp = ToastUtil.getTime();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("time", timestamp);

        String digest = ToastUtil.md5(appId + uuid + timestamp + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(8, params);
    }

    /**
     * Sends command 24. APPID carries the caller's appid argument, which is separate from GameID
     * taken from AppInfo; both enter the sign with UserType, token and OpenID. Ext is always sent
     * empty, and Radid, Rsid and PID are sent without being signed.
     */
    private static JSONObject buildOpenLoginParams(String appid, String token, String UserType,
                                                   String OpenID, boolean isNewUser) {
        HashMap<String, Object> params = new HashMap<>();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String timestamp = ToastUtil.getTime();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("UserType", UserType);
        params.put("APPID", appid);
        params.put("Token", token);
        params.put("OpenID", OpenID);
        params.put("Ext", "");

        params.put("Radid", AppInfo.getRadid());
        params.put("Rsid", AppInfo.getRsid());
        params.put("PID", AppInfo.getPid());
        params.put("time", timestamp);
        String digest = ToastUtil.md5(appId + uuid + UserType + appid + token + OpenID + timestamp + appKey);
        params.put("sign", digest);

        return HttpExecutor.get(24, params);
    }

    private static JSONObject buildOpenBindParams(String appid, String token, String UserType,
                                                  String OpenID, boolean isNewUser, boolean isReplace) {
        HashMap<String, Object> params = new HashMap<>();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        String timestamp = ToastUtil.getTime();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("UserType", UserType);
        // IsReplace is added only when true, so a non-replacing bind omits the key rather than
        // sending 0. It is not part of the sign either way.
        if (isReplace) {
            params.put("IsReplace", 1);
        }
        params.put("APPID", appid);
        params.put("Token", token);
        params.put("OpenID", OpenID);
        params.put("Ext", "");

        params.put("Radid", AppInfo.getRadid());
        params.put("Rsid", AppInfo.getRsid());
        params.put("PID", AppInfo.getPid());
        params.put("time", timestamp);
        String digest = ToastUtil.md5(appId + uuid + UserType + appid + token + OpenID + timestamp + appKey);
        params.put("sign", digest);

        // Sends command 28. The sign has the same field order as buildOpenLoginParams: appId,
        // uuid, UserType, appid, token, OpenID and timestamp, then appKey.
        return HttpExecutor.get(28, params);
    }

    /**
     * Builds the request that changes a password.
     *
     * @param username
     * @param oldPassword
     * @param newPassword
     */
    private static JSONObject buildChangePasswordParams(String username, String oldPassword,
                                                        String newPassword) {
        // Sends command 23. Both passwords are encoded with encodeBytes, and both encoded values
        // enter the sign after username, so a null old or new password throws before the request
        // is built.
        HashMap<String, Object> params = new HashMap<>();
        String timestamp = ToastUtil.getTime();
        String appId = AppInfo.getAppId();
        String appKey = AppInfo.getAppKey();
        String uuid = ToastUtil.getUuid();
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("username", username);
        String enPwd = CryptoUtil.encodeBytes(oldPassword.getBytes());
        params.put("oldpassword", enPwd);
        String enNewPwd = CryptoUtil.encodeBytes(newPassword.getBytes());
        params.put("newpassword", enNewPwd);
        params.put("time", timestamp);

        String digest = ToastUtil.md5(appId + uuid + username + enPwd + enNewPwd + timestamp + appKey);
        params.put("sign", digest);
        return HttpExecutor.get(23, params);
    }


    /**
     * Posts command 27 as JSON. The app ID goes in under both GameID and gameid, and ext is fixed
     * to "android". The sign follows a key=value layout with the pay key instead of the app key.
     */
    private static JSONObject buildGooglePurchaseParams(String data, String sign) {
        HashMap<String, Object> params = new HashMap<>();
        String timestamp = ToastUtil.getTime();
        String appId = AppInfo.getAppId();
        String payKey = AppInfo.getPayKey();
        String ext = "android";
        params.put("GameID", appId);
        params.put("gameid", appId);
        params.put("purchasedata", data);
        params.put("datasign", sign);
        params.put("ext", ext);
        params.put("time", timestamp);

        // The keys are listed alphabetically and the pay key is appended after a final ampersand.
        // For example, sign "s1", ext "android", appId "100", data "d" and time "t" give md5 of
        // "datasign=s1&ext=android&gameid=100&purchasedata=d&time=t&" followed by the pay key.
        String str = String.format("datasign=%s&ext=%s&gameid=%s&purchasedata=%s&time=%s&%s"
                , sign, ext, appId, data, timestamp, payKey);
        String md5Str = ToastUtil.md5(str);
        params.put("sign", md5Str);
        return HttpExecutor.postJson(27, params);
    }


    /**
     * Posts command 26 as JSON. It uses the caller's ext and adds PID, which is not signed; the
     * sign string has the same layout as the Google purchase request.
     */
    private static JSONObject buildPurchaseVerifyParams(String data, String sign, String ext) {
        HashMap<String, Object> params = new HashMap<>();
        String timestamp = ToastUtil.getTime();
        String appId = AppInfo.getAppId();
        int pid = AppInfo.getPid();
        params.put("GameID", appId);
        params.put("PID", pid);
        params.put("purchasedata", data);
        params.put("datasign", sign);
        params.put("ext", ext);
        params.put("time", timestamp);


        String str = String.format("datasign=%s&ext=%s&gameid=%s&purchasedata=%s&time=%s&%s"
                , sign, ext, appId, data, timestamp, AppInfo.getPayKey());
        String md5Str = ToastUtil.md5(str);


        // Debug output of each signing input and the resulting digest. The tourist flag from
        // SdkInternal is printed under the label debug.
        Logger.debug("========================================================: ");
        Logger.debug("md5: " + md5Str);
        Logger.debug("datasign: " + sign);
        Logger.debug("time: " + timestamp);
        Logger.debug("purchasedata: " + data);
        Logger.debug("appId: " + appId);
        Logger.debug("ext: " + ext);
        Logger.debug("debug: " + SdkInternal.getInstance().isTourist());
        Logger.debug("========================================================: ");

        params.put("sign", md5Str);
        return HttpExecutor.postJson(26, params);
    }

    /**
     * Sends command 25. The channel type picks bankcode, the currency is optional, and the sign is
     * computed only from userId and the app key, so the other order fields and time are sent
     * unsigned.
     */
    private static JSONObject buildOrderParams(int type, String currencyCode, String serverId, String userId,
                                               String totalMoney, String orderItem, String orderNo,
                                               String orderSign) {

        HashMap<String, Object> params = new HashMap<>();
        String appId = AppInfo.getAppId();

        params.put("GameID", appId);
        params.put("PID", AppInfo.getPid());
        params.put("UserID", userId);
        params.put("PayNum", totalMoney);

        // Payment channel: 2 = MyCard, 3 = ONE store, anything else = Google Play
        if (type == 2) {
            params.put("bankcode", "mycard");
        } else if (type == 3) {
            params.put("bankcode", "onestore");
        } else {
            params.put("bankcode", "googleplay");
        }
        // An empty or null currencyCode leaves CurrencyType out of the request entirely, rather
        // than sending an empty value.
        if (!TextUtils.isEmpty(currencyCode))
            params.put("CurrencyType", currencyCode);
        // jsoncallback is fixed to "json" on every order request.
        params.put("jsoncallback", "json");

        params.put("OrderItem", orderItem);
        params.put("OrderNO", orderNo);
        params.put("OrderSign", orderSign);
        params.put("serverid", serverId);
        params.put("time", ToastUtil.getTime());
        // For example, userId "42" gives md5("42" + appKey); this digest does not change between
        // orders for the same user.
        params.put("sign", ToastUtil.md5(userId + AppInfo.getAppKey()));

        // Logs the whole parameter map at info level, including the order number and order sign.
        Logger.info("Corwin", "MOrderAdd params: " + params.toString());

        return HttpExecutor.get(25, params);
    }

    /**
     * Posts command 32 as JSON with only payResult: no GameID, time or sign is added.
     */
    private static JSONObject buildPayResultParams(String result) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("payResult", result);
        return HttpExecutor.postJson(32, params);
    }

    /**
     * Logs in with an account name and password.
     *
     * @param username
     * @param password
     */
    public static void login(final String username, final String password, ResponseCallback callback,
                             RequestHandler handler, final boolean save) {
        // The request time is stored before the network check, so it is recorded even when the
        // call then returns early because there is no network.
        Logger.putValue("loginRequestTime", String.valueOf(System.currentTimeMillis()));
        // When offline, only a toast is shown: the callback is never called and no task is
        // created, so callers must not wait on the callback for this case.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        // The builder, which does the network call, runs on the background executor. The reply is
        // then handled on the UI executor, which receives the handler's cancel token, or null when
        // no handler was given.
        TaskFactory.createChained(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildLoginParams(username, password);
            }
        }, TaskExecutor.backgroundExecutor).continueWith(new Continuation<JSONObject, Void>() {
            @Override
            public Void then(TaskExecutor<JSONObject> task) {
                JSONObject result = task.getResult();
                // handleLoginResult runs before dismissLoading. It returns early when callback is
                // null, but the loading dialog is still dismissed afterwards either way.
                handleLoginResult(result, username, password, callback, save);
                DialogManager.dismissLoading();
                return null;
            }
        }, TaskExecutor.uiExecutor, handler == null ? null : handler.getCancelToken());
    }

    /**
     * Follows the same two-step chain as login, but with the open-login builder and handler, and
     * without recording a request time. isNewUser controls only how the reply is handled.
     */
    public static void openLogin(boolean isNewUser, final String appid, final String token,
                                 final String UserType, final String OpenID, ResponseCallback callback,
                                 RequestHandler handler) {

        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.createChained(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildOpenLoginParams(appid, token, UserType, OpenID, isNewUser);
            }
        }, TaskExecutor.backgroundExecutor).continueWith(new Continuation<JSONObject, Void>() {
            @Override
            public Void then(TaskExecutor<JSONObject> task) {
                JSONObject result = task.getResult();
                handleOpenLoginResult(result, callback, isNewUser);
                DialogManager.dismissLoading();
                return null;
            }
        }, TaskExecutor.uiExecutor, handler == null ? null : handler.getCancelToken());
    }

    /**
     * The reply step uses continueWithTask, so the task returned by TaskFactory.dispatch becomes
     * part of the chain. Command 8 is passed to dispatch along with the callback and handler.
     */
    public static void guestLogin(ResponseCallback callback, RequestHandler handler) {
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildGuestLoginParams();
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 8, callback, handler);
            }
        });
    }

    /**
     * The builder is started with TaskExecutor.submit rather than TaskFactory.create, so the
     * handler is not used for the request step and reaches only TaskFactory.dispatch.
     */
    public static void requestServerConfig(ResponseCallback callback, RequestHandler handler) {
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return buildServerConfigParams();
            }
        }).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 15, callback, handler);
            }
        });
    }

    /**
     * The username argument is what ends up URL-encoded as trueName in the request; the reply goes
     * to TaskFactory.dispatch with command 13.
     */
    public static void verifyRealName(final String username, final String id_card, ResponseCallback callback, RequestHandler handler) {

        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildIdentityParams(username, id_card);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 13, callback, handler);
            }
        });
    }

    /**
     * @param email
     * @param verifyCode
     * @param id_card
     * @param callback
     * @param handler
     */
    public static void resetPasswordByEmail(final String email, final String verifyCode, final String id_card,
                                            ResponseCallback callback, RequestHandler handler) {
        // The three inputs are passed to buildEmailResetParams on the background executor, and the
        // reply is dispatched under command 22.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) throws Exception {
                return buildEmailResetParams(email, verifyCode, id_card);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 22, callback, handler);
            }
        });
    }


    /**
     * @param phone
     * @param verifyCode
     * @param idCardNo
     * @param callback
     * @param handler
     */
    public static void verifyIdCard(final String phone, final String verifyCode, final String idCardNo,
                                    ResponseCallback callback, RequestHandler handler) {
        // Runs buildIdCardBindParams in the background and dispatches the reply under command 20,
        // the same command the builder sent.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) throws Exception {
                return buildIdCardBindParams(phone, verifyCode, idCardNo);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 20, callback, handler);
            }
        });
    }

    public static void bindPhone(final String phone, final String verify_code, final int type,
                                 ResponseCallback callback, RequestHandler handler) {
        // type reaches the request as the Userbind value; the reply is dispatched under command 4.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildBindPhoneParams(phone, verify_code, type);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 4, callback, handler);
            }
        });

    }

    public static void register(final String username, final String password, final int type,
                                ResponseCallback callback, RequestHandler handler) {
        // The password is encoded inside the background step, so an exception from a null password
        // happens on the background executor, not in this method.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) throws Exception {
                return buildRegisterParams(username, password, type);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 7, callback, handler);
            }
        });
    }

    public static void resetPasswordByPhone(final String phone, final String verifyCode, final String password,
                                            final int type, ResponseCallback callback, RequestHandler handler) {
        // Runs the phone password reset on the background executor and dispatches the reply under
        // command 12.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildResetPasswordParams(phone, verifyCode, password, type);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 12, callback, handler);
            }
        });
    }

    /**
     * Binds a third-party account to the current user.
     *
     * @param isNewUser
     * @param isReplace
     * @param appid
     * @param token
     * @param UserType
     * @param OpenID
     * @param callback
     * @param handler
     */
    public static void bindThirdParty(boolean isNewUser, boolean isReplace, final String appid, final String token,
                                      final String UserType, final String OpenID, ResponseCallback callback,
                                      RequestHandler handler) {
        // Unlike most dispatch-based calls, the reply goes to handleOpenBindResult on the UI
        // executor, followed by dismissLoading, with the handler's cancel token when a handler
        // exists.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildOpenBindParams(appid, token, UserType, OpenID, isNewUser, isReplace);
            }
        }, TaskExecutor.backgroundExecutor).continueWith(new Continuation<JSONObject, Void>() {
            @Override
            public Void then(TaskExecutor<JSONObject> task) {
                JSONObject json = task.getResult();
                handleOpenBindResult(json, callback, isNewUser);
                DialogManager.dismissLoading();
                return null;
            }
        }, TaskExecutor.uiExecutor, handler == null ? null : handler.getCancelToken());
    }

    /**
     * @param phone
     */
    public static void sendPhoneResetCode(final String phone, ResponseCallback callback,
                                          RequestHandler handler) {
        // Dispatches the reply to the reset-code request under command 19, matching the builder.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) throws Exception {
                return buildPhoneResetParams(phone);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 19, callback, handler);
            }
        });
    }

    /**
     * @param username
     * @param oldPassword
     * @param newPassword
     * @param callback
     * @param handler
     */
    public static void changePassword(final String username, final String oldPassword,
                                      final String newPassword, ResponseCallback callback,
                                      RequestHandler handler) {

        // Both passwords are encoded in the background step, and the reply is dispatched under
        // command 23.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildChangePasswordParams(username, oldPassword, newPassword);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 23, callback, handler);
            }
        });
    }

    /**
     * @param inputText
     * @param callback
     * @param handler
     */
    public static void queryUserInfo(final String inputText, ResponseCallback callback, RequestHandler handler) {
        // The input text is sent as the username field of command 16, and the reply is dispatched
        // under the same command.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }

        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildUserQueryParams(inputText);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 16, callback, handler);
            }
        });
    }

    /**
     * @param phone
     * @param callback
     * @param handler
     */
    public static void requestPhoneCode(final String phone, ResponseCallback callback, RequestHandler handler) {
        // Requests a phone code under command 3 and dispatches the reply under command 3.
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }

        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) throws Exception {
                return buildPhoneCodeParams(phone);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 3, callback, handler);
            }
        });
    }

    /**
     * @param email
     * @param callback
     * @param handler
     */
    public static void sendEmailCode(final String email, ResponseCallback callback, RequestHandler handler) {
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) throws Exception {
                // Title and body are always empty from this path, so only the email address varies
                // between calls.
                return buildEmailParams(email, "", "");
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return TaskFactory.dispatch(json, 21, callback, handler);
            }
        });
    }

    /**
     * Verifies a Google Play purchase with the server.
     *
     * @param data
     * @param sign
     * @param callback
     * @param handler
     */
    public static void verifyGooglePurchase(final String data, final String sign,
                                            ResponseCallback callback, RequestHandler handler) {
        // The request goes out as command 27, but the reply is handled as command 26 with type 2,
        // so error messages come from ResultCodeChecker.getErrorResId(26, code).
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        // Submitted straight to the background executor; the handler is used only when
        // wrapCallbackTask reads its cancel token.
        TaskExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return buildGooglePurchaseParams(data, sign);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return wrapCallbackTask(2, json, 26, callback, handler);
            }
        });
    }

    public static void purchase(final String data, final String sign, final String ext,
                                final ResponseCallback callback, RequestHandler handler) {
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return buildPurchaseVerifyParams(data, sign, ext);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                // Type 2 selects getErrorResId for failures, the same handling used for the Google
                // purchase check.
                return wrapCallbackTask(2, json, 26, callback, handler);
            }
        });
    }


    /**
     * Creates an order on the server.
     *
     * @param callback
     * @param handler
     */
    public static void submitOrder(final int type, final String currencyCode, final String serverId,
                                   final String userId, final String totalMoney, final String orderItem,
                                   final String orderNo, final String orderSign,
                                   ResponseCallback callback, RequestHandler handler) {
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskFactory.create(handler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject then(TaskExecutor<Void> task) {
                return buildOrderParams(type, currencyCode, serverId, userId, totalMoney, orderItem,
                        orderNo, orderSign);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) {
                JSONObject json = task.getResult();
                // Type 1 makes wrapCallbackTask use getResId(25, code) for failures, not
                // getErrorResId.
                return wrapCallbackTask(1, json, 25, callback, handler);
            }
        });


    }

    /**
     * Reports a payment result to the server.
     *
     * @param result
     * @param callback
     * @param handler
     */
    public static void reportPayResult(String result, ResponseCallback callback,
                                       RequestHandler handler) {
        if (!ToastUtil.isNetworkAvailable()) {
            ToastUtil.showToast(ResourceUtil.getString("q1_hint_network"));
            return;
        }
        TaskExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return buildPayResultParams(result);
            }
        }, TaskExecutor.backgroundExecutor).continueWithTask(new Continuation<JSONObject, TaskExecutor<Void>>() {
            @Override
            public TaskExecutor<Void> then(TaskExecutor<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                // wrapJsonTask is given command 26 for message lookup, although the request was
                // posted as command 32.
                return wrapJsonTask(json, 26, callback, handler);
            }
        });
    }

    /**
     * Credentials are handed to UserManager together with the save flag. The user ID is stored
     * only when it is non-empty, so an empty value leaves the stored one untouched. The settings
     * are written every time.
     */
    private static void saveLoginState(String username, String password, String userId, int userType,
                                       boolean save, int isLock, boolean oneClickLogin, boolean isReceiveMsg) {
        UserManager.getInstance().saveCredentials(username, password, save);
        if (!TextUtils.isEmpty(userId)) {
            UserManager.getInstance().saveUserId(userId, userType);
        }
        UserManager.getInstance().saveSettings(isLock, oneClickLogin, isReceiveMsg);
    }

    /**
     * When callback is null, nothing happens at all: no user state changes and the listener is not
     * notified. Messages are looked up under command 24, the same table open login uses.
     */
    private static void handleOpenBindResult(JSONObject result, ResponseCallback callback,
                                              boolean isNewUser) {
        if (callback == null) {
            return;
        }
        int code = ResponseParser.getCode(result);
        int msgId = resultCodes.getResId(24, code);

        if (resultCodes.isSuccess(code)) {
            // Only a new-user bind resets the bound flag to false, and this is done before the
            // callback and the listener run.
            if (isNewUser) {
                UserManager.getInstance().setBound(false);
            }
            callback.onSuccess(result);
            // The SDK listener gets the open info after the caller's callback has run, and is
            // skipped when no listener is registered.
            Q1SDKListener listener = SdkInternal.getInstance().getListener();
            if (listener != null) {
                String openInfo = ResponseParser.getOpenInfo(result);
                listener.onBindSuccess(openInfo);
            }
        } else {
            callback.onError(code, msgId);
            // Failures are sent to the global login-error notification only for existing users;
            // for a new-user bind, only the caller's callback hears about it.
            if (!isNewUser) {
                CallbackDispatcher.getInstance().notifyLoginErrorResource(code, msgId);
            }
        }
    }


    /**
     * Handles the reply from command 2 on the UI executor. On success it saves state, then checks
     * the returned name, then notifies CallbackDispatcher before calling the callback. On failure
     * it reports the code to both the callback and CallbackDispatcher.
     */
    private static void handleLoginResult(JSONObject result, String username, String password,
                                          ResponseCallback callback, boolean save) {
        if (callback == null) {
            return;
        }
        // msgId is looked up before the success check but is used only on the failure branch.
        int code = ResponseParser.getCode(result);
        int msgId = resultCodes.getResId(2, code);
        if (resultCodes.isSuccess(code)) {
            int userId = ResponseParser.getUserId(result);
            int userType = ResponseParser.getUserType(result);
            String returnName = ResponseParser.getUsername(result);
            int passwordStrength = ResponseParser.getLoginType(result);
            boolean oneClickLogin = ResponseParser.isAutoLogin(result);
            boolean isReceiveMsg = ResponseParser.isBindPhone(result);
            String openInfo = ResponseParser.getOpenInfo(result);
            // The returned name is passed in the userId position, and the login-type value in the
            // isLock position. State is saved before the empty-name check, so it is written even
            // when the reply then turns into an error.
            saveLoginState(username, password, returnName, userType, save, passwordStrength, oneClickLogin, isReceiveMsg);
            UserManager.getInstance().saveOpenInfo(openInfo);

            // For example, code success with an empty name calls onError(-1, getResId(2, -1)) and
            // reports the same pair to CallbackDispatcher; onSuccess is not called.
            if (TextUtils.isEmpty(returnName)) {
                // A successful response without a user name is reported as an error
                int errorResId = resultCodes.getResId(2, -1);
                callback.onError(-1, errorResId);
                CallbackDispatcher.getInstance().notifyLoginErrorResource(-1, errorResId);
                return;
            } else {
                Q1UserInfo userInfo = new Q1UserInfo(returnName, openInfo, userType, userId);
                CallbackDispatcher.getInstance().notifyLogin(userInfo);
            }
            // Listeners registered with CallbackDispatcher learn of the login before the caller's
            // callback does.
            callback.onSuccess(result);
        } else {
            callback.onError(code, msgId);
            CallbackDispatcher.getInstance().notifyLoginErrorResource(code, msgId);
        }
    }

    /**
     * Handles the reply from command 24. It stores empty credentials and uses the reply's remember
     * flag as the save argument. It marks the user info with login type 1, shows the login success
     * dialog, and then calls the callback.
     */
    private static void handleOpenLoginResult(JSONObject result, ResponseCallback callback,
                                              boolean isNewUser) {
        if (callback == null) {
            return;
        }
        int code = ResponseParser.getCode(result);
        int msgId = resultCodes.getResId(24, code);
        if (resultCodes.isSuccess(code)) {
            int userId = ResponseParser.getUserId(result);
            int userType = ResponseParser.getUserType(result);
            String returnName = ResponseParser.getUsername(result);
            boolean lock = ResponseParser.isRemember(result);
            int passwordStrength = ResponseParser.getLoginType(result);
            boolean oneClickLogin = ResponseParser.isAutoLogin(result);
            boolean isReceiveMsg = ResponseParser.isBindPhone(result);

            String openInfo = ResponseParser.getOpenInfo(result);
            // Empty username and password are stored, since this path has no account password;
            // isRemember from the reply decides whether to save.
            saveLoginState("", "", returnName, userType, lock, passwordStrength, oneClickLogin, isReceiveMsg);
            UserManager.getInstance().saveOpenInfo(openInfo);
            if (TextUtils.isEmpty(returnName)) {
                // A successful response without a user name is reported as an error
                int errorResId = resultCodes.getResId(24, -1);
                callback.onError(-1, errorResId);
                CallbackDispatcher.getInstance().notifyLoginErrorResource(-1, errorResId);
                return;
            } else {
                // This uses Q1UserInfo.create plus setters, unlike the password login path, which
                // uses the four-argument constructor.
                Q1UserInfo userInfo = Q1UserInfo.create(returnName, userType, userId);
                userInfo.setOpenInfo(openInfo);
                userInfo.setLoginType(1);
                Logger.verbose("openinfo: " + result.optString("openinfo", ""));
                CallbackDispatcher.getInstance().notifyLogin(userInfo);
                DialogManager.showLoginSuccess();
            }

            Logger.verbose("callback.onResponse(json): ");
            callback.onSuccess(result);
        } else {
            callback.onError(code, msgId);
            CallbackDispatcher.getInstance().notifyLoginErrorResource(code, msgId);
            // Codes 4 and 5 clear the cached third-party login state
            if (code == 4 || code == 5) {
                GoogleLoginHelper.getInstance().clearCache();
                FacebookHelper.getInstance().clearCache();
            }
        }
    }


    /**
     * Runs on the UI executor with the handler's cancel token, so handler must not be null here;
     * the login paths instead check it for null. The loading dialog is dismissed before anything
     * else, even when callback is null.
     */
    private static TaskExecutor<Void> wrapCallbackTask(final int type, final JSONObject json, final int cmd,
                                                       final ResponseCallback callback, RequestHandler handler) {
        return TaskExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DialogManager.dismissLoading();
                int code = ResponseParser.getCode(json);
                // The log line is wrapped in try/catch so that an exception while reading the
                // message cannot stop the callback from running.
                try {
                    Logger.info("InnerCallbackParser code:" + code + " message:" + ResponseParser.getMessage(json));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    if (resultCodes.isSuccess(code)) {
                        callback.onSuccess(json);
                    } else {
                        // Type 1 (orders) takes the message from getResId(cmd, code). Any other
                        // type, for example 2 for purchases, uses getErrorResId(cmd, code), so the
                        // same code can show a different message on each path.
                        if (type == 1) {
                            callback.onError(code, resultCodes.getResId(cmd, code));
                        } else {
                            int errorResId = resultCodes.getErrorResId(cmd, code);
                            callback.onError(code, errorResId);
                        }
                    }
                }
                return null;
            }
        }, TaskExecutor.uiExecutor, handler.getCancelToken());
    }

    /**
     * A simpler form of wrapCallbackTask that always uses getResId for failures. It logs the whole
     * reply, so json must not be null here, and handler must be non-null for its cancel token.
     */
    private static TaskExecutor<Void> wrapJsonTask(final JSONObject json, final int cmd, final ResponseCallback
            callback, RequestHandler handler) {
        return TaskExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DialogManager.dismissLoading();
                int code = ResponseParser.getCode(json);
                Logger.info("InnerCallbackParser json:" + json.toString());
                if (callback != null) {
                    if (resultCodes.isSuccess(code)) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(code, resultCodes.getResId(cmd, code));
                    }
                }
                return null;
            }
        }, TaskExecutor.uiExecutor, handler.getCancelToken());
    }
}
