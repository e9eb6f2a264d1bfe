/*
 * Each public method maps its arguments to the server's field names and passes them, with a
 * command number, to send. send adds the common signed fields and issues a GET through
 * HttpExecutor on the background executor. Public methods return as soon as the task is queued, so
 * callers see no result or error. Several methods share a command: reportEvent and reportAndTrack
 * both use 41 with the same event fields, the latter adding position fields. The pay methods that
 * take no currency send an empty one.
 */
package com.q1.sdk.http;

import android.text.TextUtils;

import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.RoleTracker;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.core.task.TaskExecutor;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Reports to the server (cmds 40-49). Each one is sent once in the background and its answer only
 * logged; the activation report keeps the key it gets back, so it is sent once per install.
 */
public class ReportManager {

    /**
     * Only logs the current region; it sets up no state, so reports do not depend on it.
     */
    public static void init() {
        Logger.debug("ReportManager init, region " + AppConfig.getRegionCode());
    }

    public static void reportActivation() {
        send(40, fields("channel", AppInfo.getChannelId(), "pid", AppInfo.getPid()));
    }

    public static void reportEvent(int type, int eventId, String eventKey, int eventValue, String extData) {
        send(41, eventFields(type, eventId, eventKey, eventValue, extData));
    }

    public static void reportAndTrack(int type, int eventId, String eventKey, int eventValue, String extData,
                                      String positionId, String positionName) {
        Map<String, Object> params = eventFields(type, eventId, eventKey, eventValue, extData);
        params.put("position", positionId);
        params.put("positionname", positionName);
        send(41, params);
    }

    public static void reportRoleEvent(int currencyType, int currencyAmount, String roleId, int gameLevel, String extData) {
        send(42, fields("currencytype", currencyType, "currencyamount", currencyAmount, "roleid", roleId,
                "level", gameLevel, "ext", extData));
    }

    public static void reportDeviceEvent(int type, String deviceModel, int ramUsage, String extData, int romSize,
                                         String customDeviceId) {
        send(43, fields("type", type, "model", deviceModel, "ram", ramUsage, "ext", extData, "rom", romSize,
                "deviceid", customDeviceId));
    }

    public static void reportCustomEvent(String eventName, String customValue) {
        send(44, fields("name", eventName, "value", customValue));
    }

    public static void reportLog(int type, int eventId, String eventKey, int eventValue, String extData) {
        send(45, eventFields(type, eventId, eventKey, eventValue, extData));
    }

    public static void reportPayRecord(int productPriceId, String productId, String amount, String roleId,
                                       String extData, String orderId, Map<String, Object> roleData) {
        // Delegates with an empty currency string.
        reportPayRecordExt(productPriceId, productId, amount, roleId, extData, orderId, roleData, "");
    }

    public static void reportPayRecordExt(int productPriceId, String productId, String amount, String roleId,
                                          String extData, String orderId, Map<String, Object> roleData,
                                          String currency) {
        Map<String, Object> params = fields("priceid", productPriceId, "productid", productId, "amount", amount,
                "roleid", roleId, "ext", extData, "orderid", orderId, "currency", currency);
        // roleData is copied after the fixed fields, so a key such as "roleid" inside it replaces
        // the argument of that name. A null roleData throws from putAll before anything is sent.
        params.putAll(roleData);
        send(46, params);
    }

    public static void reportPay(int productPriceId, String productId, String price, String roleId, String extData,
                                 String payload, int orderAmount) {
        reportPayWithCurrency(productPriceId, productId, price, roleId, extData, payload, orderAmount, "");
    }

    public static void reportPayWithCurrency(int productPriceId, String productId, String price, String roleId,
                                             String extData, String payload, int orderAmount, String currency) {
        send(47, fields("priceid", productPriceId, "productid", productId, "price", price, "roleid", roleId,
                "ext", extData, "payload", payload, "amount", orderAmount, "currency", currency));
    }

    /**
     * Sends the online seconds counted so far (cmd 48); SdkInternal stops counting after this.
     */
    public static void onPause() {
        // The online times, role id and session id are read here on the calling thread when
        // onPause runs, not later inside the background task.
        send(48, fields("apptime", SdkInternal.appOnlineTime, "gametime", SdkInternal.gameOnlineTime,
                "roleid", RoleTracker.getRoleId(), "session", SessionManager.getSessionId()));
    }

    public static void onResume() {
        Logger.debug("ReportManager onResume, counting from 0");
    }

    public static void reportSdkEvent(String event) {
        send(49, fields("event", event));
    }

    private static Map<String, Object> eventFields(int type, int eventId, String eventKey, int eventValue,
                                                   String extData) {
        return fields("type", type, "eventid", eventId, "eventkey", eventKey, "eventvalue", eventValue,
                "ext", extData);
    }

    /**
     * Arguments alternate key and value: fields("a", 1, "b", 2) yields {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException at the last key, and a key that is not a String throws
     * ClassCastException.
     */
    private static Map<String, Object> fields(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static void send(final int cmd, final Map<String, Object> params) {
        TaskExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                // These fields are added inside the task, after any caller fields, so a caller
                // value under GameID, UUID, time, region or sign is replaced.
                String gameId = AppInfo.getAppId();
                String uuid = ToastUtil.getUuid();
                String time = ToastUtil.getTime();
                params.put("GameID", gameId);
                params.put("UUID", uuid);
                params.put("time", time);
                params.put("region", AppConfig.getRegionCode());
                // The sign is computed over game id, UUID, time and app key joined in that order,
                // so changing any of the four, or their order, changes it. The app key itself is
                // not among the sent fields.
                params.put("sign", ToastUtil.md5(gameId + uuid + time + AppInfo.getAppKey()));
                // Every report goes as a GET, so each value ends up URL-encoded in the query
                // string.
                JSONObject json = HttpExecutor.get(cmd, params);
                Logger.debug("report " + cmd + ": " + json);
                String key = json.optString("key");
                // A failed request yields code NO_REPLY (-100), so the key is stored only from a
                // code-0 reply to command 40 that carries a non-empty key.
                if (cmd == 40 && ResponseParser.getCode(json) == 0 && !TextUtils.isEmpty(key)) {
                    AppInfo.setKey(key);
                }
                return null;
            }
        }, TaskExecutor.backgroundExecutor);
    }
}
