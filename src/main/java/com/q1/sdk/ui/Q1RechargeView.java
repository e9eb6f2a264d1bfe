/*
 * Hosts the payment flow as an activity. onCreate adds a RechargeFragment built from the intent
 * extras, and createIntent fills those extras with a pay url built by RechargeHelper. Results
 * reach CallbackDispatcher through showMessage, whether they come from an activity result, the
 * back key or the ResultCallback methods, and each finish path clears DialogManager before closing
 * the activity. RechargeHelper builds the pay url and Referer header, picking the test or live
 * origin by whether the session is a tourist, and it also builds a parameter script and injects a
 * close bridge into a web view.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class Q1RechargeView extends Activity implements ResultCallback {

    private static final String TAG = Q1RechargeView.class.getSimpleName();

    /**
     * Turns a string resource id into text and forwards it, together with the code, as the pay
     * response.
     */
    public void showMessage(int code, int msgId) {
        CallbackDispatcher.getInstance().notifyPayResponse(code, getString(msgId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without result data nothing is reported and the activity stays open.
        if (data == null) return;
        // Starts at code 1003 with the system cancel text; "success" in any case switches to 1001
        // and the success text, while "fail" keeps 1003 with the fail text.
        int msgId = android.R.string.cancel;
        int code = 1003;
        String result = data.getExtras().getString("pay_result");
        if ("success".equalsIgnoreCase(result)) {
            msgId = ResourceUtil.getStringId("Q1_Pay_Success");
            code = 1001;
        } else if ("fail".equalsIgnoreCase(result)) {
            msgId = ResourceUtil.getStringId("Q1_Pay_Fail");
        }
        showMessage(code, msgId);
        finishRecharge(true);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Adds the fragment only on first creation; after a restore the fragment manager already
        // holds it.
        if (state == null) {
            Fragment fragment = RechargeFragment.newInstance(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, fragment.getTag())
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports code 1003 with the cancel text and closes the page; other keys do nothing
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMessage(1003, android.R.string.cancel);
            finishRecharge(true);
        }
        return false;
    }

    @Override
    public void onResult(int code, int msgId) {
        showMessage(code, msgId);
    }

    public void finishRecharge(boolean success) {
        DialogManager.clear();
        finish();
    }

    @Override
    public void onFinish(boolean success) {
        finishRecharge(success);
    }

    /**
     * The argument order differs from buildPayUrl: serverId comes first here and third there.
     */
    public static Intent createIntent(int serverId, String roleId, String ext,
            String price, String orderItem, String signature) {
        Intent intent = new Intent(SdkInternal.getInstance().getActivity(), Q1RechargeView.class);
        intent.putExtra(RechargeHelper.EXTRA_KEY, RechargeHelper.buildPayUrl(roleId, ext,
                serverId, price, orderItem, signature));
        return intent;
    }

    static class RechargeHelper {

        /**
         * Derived from the class simple name, so it resolves to "Q1RechargeView.puf".
         */
        static final String EXTRA_KEY = TAG + ".puf";

        /**
         * Referer uses the same origin rule as buildPayUrl, chosen by tourist state at call time.
         */
        static HashMap<String, String> buildHeaders() {
            HashMap<String, String> headers = new HashMap<String, String>();

            String origin;
            if (SdkInternal.getInstance().isTourist()) {
                origin = "https://pay-test.example:800";
            } else {
                origin = "https://pay.example";
            }

            headers.put("Referer", origin);
            return headers;
        }

        private static boolean isWeChatInstalled() {
            return isPackageInstalled("com.tencent.mm");
        }

        /**
         * Produces a javascript: url that declares the globals uuid, appid, cpsuserid, puid, pid,
         * radid and rsid, each value wrapped in single quotes.
         */
        static String buildInjectScript() {
            StringBuffer payParamsJs = new StringBuffer();
            payParamsJs.append("javascript:var uuid=('" + ToastUtil.getUuid() + "')").
                    append(";var appid=('" + AppInfo.getAppId() + "')").
                    append(";var cpsuserid=('" + AppInfo.getCpsUserId() + "')").
                    append(";var puid=('" + AppInfo.getPuid() + "')").
                    append(";var pid=('" + AppInfo.getPid() + "')").
                    append(";var radid=('" + AppInfo.getRadid() + "')").
                    append(";var rsid=('" + AppInfo.getRsid() + "')");
            return payParamsJs.toString();
        }

        /**
         * Exposes a bridge named "android" through reflection on the view's own class. Its close
         * reports 1003 with the cancel text and then onFinish(false), and with a null callback it
         * does nothing. A failed lookup or call is printed and skipped, which leaves the view
         * without the bridge.
         */
        static void injectCloseBridge(WebView view, final ResultCallback resultCallback) {
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            view.removeJavascriptInterface("searchBoxJavaBridge_");
            Method method = null;
            try {
                method = view.getClass().getDeclaredMethod("addJavascriptInterface", Object.class,
                        String.class);
                if (method != null) {
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }

                    method.invoke(view, new JsBridge() {

                        @Override
                        @JavascriptInterface
                        public void close() {
                            if (resultCallback != null) {
                                resultCallback.onResult(
                                        1003,
                                        android.R.string.cancel
                                );
                                resultCallback.onFinish(false);
                            }
                        }

                    }, "android");
                }
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }

        private static String buildPayUrl(String roleId, String ext, int serverId,
                String price, String orderItem, String signature) {
            StringBuilder builder = new StringBuilder();
            boolean installAli = isAlipayInstalled();

            // Each installed payment app appends its own flag set to 1, and the flags land between
            // OrderSign and uuid; with neither app installed params stays empty.
            String params = "";
            if (installAli) {
                params = params + "&alipay=" + 1;
            }

            boolean installWechat = isWeChatInstalled();
            if (installWechat) {
                params = params + "&weixin=" + 1;
            }

            String origin;
            if (SdkInternal.getInstance().isTourist()) {
                origin = "https://pay-test.example:800";
            } else {
                origin = "https://pay.example";
            }

            String pid = Integer.toString(AppInfo.getPid());
            // Only the caller values pass through Uri.encode, while appId, uuid and pid go in as
            // they are; for example roleId "a b" and ext "10" give "UserID=a%20b&money=10".
            builder.append(origin)
                    .append(String.format("?UserID=%s&money=%s&GameID=%s&serverid=%d&OrderItem=%s&OrderNO=%s&OrderSign=%s%s&uuid=%s&pid=%s&os=%s",
                                    Uri.encode(roleId), Uri.encode(ext), AppInfo.getAppId(),
                                    serverId, Uri.encode(price), Uri.encode(orderItem), Uri.encode(signature),
                                    params, ToastUtil.getUuid(), pid, "android"
                            )
                    );
            return builder.toString();
        }

        private static boolean isAlipayInstalled() {
            return isPackageInstalled("com.eg.android.AlipayGphone");
        }

        /**
         * Walks every installed package on each call, and buildPayUrl calls this twice.
         */
        private static boolean isPackageInstalled(String packageName) {
            List<PackageInfo> packages = SdkInternal.getInstance().getContext()
                    .getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The Referer header from buildHeaders carries the same origin the url points at.
         */
        static void loadPayUrl(WebView view, String payUrl) {
            Logger.info(TAG, "url:" + payUrl);
            view.loadUrl(payUrl, buildHeaders());
        }

    }
}
