/*
 * Drives the SDK's pay entry points under Robolectric and checks, for each one, which screen is
 * started for a result, what reaches the callbacks and which cmd= lines the server logs. Each flow
 * is started on SdkInternal and its started Intent is taken with started(). The screen's answer is
 * then fed back through answer() into onActivityResult2, the path a real Activity result takes.
 * Settings are switched between calls through meta keys and PaySwitch, so later calls in a test
 * see what earlier lines set. DialogManager.close after each test keeps one test's open page out
 * of the next.
 */
package com.q1.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingService;
import com.mycard.pay.MyCardPay;
import com.onestore.iap.PurchaseClient;
import com.q1.sdk.TestBase;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkGooglePayCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.core.PaySwitch;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.RoleTracker;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.pay.google.billing.IabResult;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.JsBridge;
import com.q1.sdk.ui.Q1RechargeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/**
 * Pay routing, web recharge, Google Play, ONE store and market pay, then their rules.
 */
public class PayTest extends TestBase {

    /**
     * Records each callback kind the pay calls report, so one object can be handed to pay,
     * payGoogle, payOneStore and payMarket alike. onErrorResponse and onFailure both write error
     * and errorMsg, so an assertion on error covers either path.
     */
    static class Recorder implements IQ1SdkPayCallback, IQ1GooglePayCallback, IQ1SdkGooglePayCallback {
        /**
         * Volatile so that values written off the test thread are seen by await's polling; null
         * means that callback has not fired since the field was last reset.
         */
        volatile Integer code, error;
        volatile String msg, errorMsg, sku, token, data;

        public void onResponse(int c, String m) { code = c; msg = m; }
        public void onErrorResponse(int c, String m) { error = c; errorMsg = m; }
        public void onSuccess(String s, String t) { sku = s; token = t; }
        public void onFailure(int c, String m) { error = c; errorMsg = m; }
        public void onFinish(String d, String signature) { data = d; }
    }

    private final Recorder rec = new Recorder();

    @After
    public void closePages() {
        DialogManager.close();
    }

    private SdkInternal sdk() {
        return SdkInternal.getInstance();
    }

    /**
     * Counts server log lines starting with prefix; callers keep the trailing space, so "cmd=4 "
     * would not also match a "cmd=47 " line.
     */
    private long count(String prefix) {
        return server.log().stream().filter(l -> l.startsWith(prefix)).count();
    }

    /**
     * Reduces the matches to their second element pairwise, leaving the last one, and gives ""
     * when none match, so a following contains() check fails instead of throwing.
     */
    private String last(String prefix) {
        return server.log().stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }

    private String string(String name) {
        return activity.getString(ResourceUtil.getStringId(name));
    }

    /**
     * A one-element array carries the result out of the lambda, which may only read effectively
     * final locals. await repeats until a start-for-result is queued; each call takes the next
     * entry, so two pay calls need two started() calls.
     */
    private IntentForResult started() {
        IntentForResult[] r = new IntentForResult[1];
        await(() -> (r[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return r[0];
    }

    /**
     * Hands the screen's result to the SDK the way the host activity forwards it, under whatever
     * request code the caller passes.
     */
    private void answer(int requestCode, Instrumentation.ActivityResult result) {
        sdk().onActivityResult2(requestCode, result.getResultCode(), result.getResultData());
    }

    /**
     * Waits for the visitor user because payOneStore and payMarket take that user id as their
     * second argument.
     */
    private String loginAsVisitor() {
        LoginRecorder login = new LoginRecorder();
        sdk().loginAsVisitor(login);
        await(() -> login.user != null);
        return login.user.getUserId();
    }

    /**
     * Q1_Pay_Type is stored as a string; the rules test shows 1 and 5 sending pay() to Google
     * Play, 2 to MyCard and 3 to ONE store.
     */
    private void payType(int type) {
        meta.putString("Q1_Pay_Type", String.valueOf(type));
    }

    /**
     * Gives PaySwitch a JSON object holding only paymode; modes 1 and 2 put a dialog in front of
     * pay in the rules test.
     */
    private void payMode(int mode) throws Exception {
        PaySwitch.parse(new JSONObject().put("paymode", mode));
    }

    @Test
    public void payStartsTheRechargePageAndReports() {
        // Before initSdk a pay call starts no screen.
        sdk().pay(1, "p1", "0.99", "r1", "e1", "dp", 99, "", rec);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        initSdk();
        // Baseline taken after initSdk, so only the pay call below is counted and exactly one more
        // cmd=47 line is awaited.
        long reports = count("cmd=47 ");
        sdk().pay(1, "p1", "0.99", "r1", "e1", "dp", 99, "", rec);
        IntentForResult r = started();
        assertEquals(1, r.requestCode);
        assertEquals(Q1RechargeView.class.getName(), r.intent.getComponent().getClassName());
        await(() -> count("cmd=47 ") == reports + 1);
    }

    @Test
    public void rechargePageLoadsThePayUrlAndClosesFromJs() {
        initSdk();
        // Arguments map into the URL checked below: 7 becomes serverid, prod UserID, 0.99 money,
        // role OrderItem, ext OrderNO and sig OrderSign.
        sdk().pay(7, "prod", "0.99", "role", "ext", "sig", 1, "", rec);
        // pay only queued the start, so the recharge Intent is built into a real activity here.
        Q1RechargeView page = Robolectric.buildActivity(Q1RechargeView.class, started().intent).setup().get();
        idle();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("https://pay.example?UserID=prod"
                + "&money=0.99&GameID=" + APP_ID + "&serverid=7&OrderItem=role&OrderNO=ext&OrderSign=sig"));
        // The page is loaded with the pay host as its Referer header.
        assertEquals("https://pay.example", shadow.getLastAdditionalHttpHeaders().get("Referer"));
        // Finishing the load makes the page run a javascript: URL carrying the device uuid and the
        // app id, which becomes the last loaded URL.
        web.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:var uuid=('" + ToastUtil.getUuid() + "');var appid=('" + APP_ID));

        ((JsBridge) shadow.getJavascriptInterface("android")).close();
        // Closing through the page's JavaScript interface reports 1003 with the platform cancel
        // string and finishes the page.
        assertEquals(Integer.valueOf(1003), rec.code);
        assertEquals(activity.getString(android.R.string.cancel), rec.msg);
        assertTrue(page.isFinishing());

        // a recreated page keeps its one restored web page
        Q1RechargeView again = Robolectric.buildActivity(Q1RechargeView.class, page.getIntent()).setup().recreate().get();
        idle();
        assertEquals(1, ((ViewGroup) again.findViewById(android.R.id.content)).getChildCount());
        // the test pay page is https too, and values are sent as given
        sdk().setConfirmedFlag(true);
        sdk().pay(7, "prod", "0.99", "role", "ext", "a+b/c=d&e", 1, "", rec);
        // The recharge URL travels in the Q1RechargeView.puf extra; a+b/c=d&e is percent-encoded
        // to a%2Bb%2Fc%3Dd%26e, so its & and = cannot open new query parameters.
        String url = started().intent.getStringExtra("Q1RechargeView.puf");
        assertTrue(url, url.startsWith("https://pay-test.example:800?UserID=prod&") && url.contains("&OrderSign=a%2Bb%2Fc%3Dd%26e&"));
    }

    @Test
    public void googlePurchaseIsVerifiedThenConsumed() throws Exception {
        initSdk();
        // Without PlayBillingService.payNext the billing answer is a cancel, response 1, which
        // lands in rec.error.
        sdk().payGoogle(1, "gem_1", 1, "r", "e", "order1", rec);
        answer(10001, PlayBillingService.answer(activity, started().intent));
        assertEquals(Integer.valueOf(1), rec.error);
        assertEquals("Purchase failed (response: 1:User Canceled)", rec.errorMsg);

        // Type 1 sends the generic pay() to Google Play, so the same cancel reaches the game
        // callback with the same message.
        payType(1);
        Recorder game = new Recorder();
        sdk().pay(1, "gem_2", "2", "r", "e", "order2", 2, "USD", game);
        answer(10001, PlayBillingService.answer(activity, started().intent));
        assertEquals(Integer.valueOf(1), game.error);
        assertEquals(rec.errorMsg, game.errorMsg);

        // payWithGoogleCallback splits reporting: game gets the order confirmation through
        // onResponse, while rec gets the raw purchase through onFinish and onSuccess.
        sdk().payWithGoogleCallback(1, "gem_2", "2", "r", "e", "order2", 2, "USD", game, rec);
        // After payNext the answer carries purchase data instead of a cancel, as the assertions
        // below show.
        PlayBillingService.payNext();
        answer(10001, PlayBillingService.answer(activity, started().intent));
        assertNotNull(rec.data);
        await(() -> game.code != null);
        assertEquals(string("Q1_Resp_PayOrderConfirm_1"), game.msg);
        assertEquals("gem_2", rec.sku);
        JSONObject data = new JSONObject(rec.data);
        assertEquals(data.getString("purchaseToken"), rec.token);
        // The order number passed in, order2, comes back as the purchase's developerPayload.
        assertEquals("order2", data.getString("developerPayload"));
        assertTrue(last("cmd=27 ").contains("code=0"));
    }

    @Test
    public void oneStorePurchaseIsKeptVerifiedConsumedAndRemoved() throws Exception {
        initSdk();
        // With no role recorded the SDK toasts the RoleID hint, yet still sends actorid 10000 in
        // the payload.
        RoleTracker.clear();
        String user = loginAsVisitor();
        // The order item is split on *: with a*b*c*gem_os*inapp the fourth field, gem_os, is the
        // product id and the fifth, inapp, the type.
        sdk().payOneStore(1, user, "1000", "a*b*c*gem_os*inapp", "e", "sig", "KRW", rec);
        IntentForResult r = started();
        assertEquals(1024, r.requestCode);
        assertTrue(last("cmd=25 ").contains("bank=onestore"));
        assertEquals("gem_os", r.intent.getStringExtra(PurchaseClient.PRODUCT_ID));
        assertEquals("inapp", r.intent.getStringExtra("type"));
        assertEquals("10000", new JSONObject(r.intent.getStringExtra("payload")).getString("actorid"));
        assertEquals("RoleID is null,Please called Q1PlatformSDK.userEvent()", ShadowToast.getTextOfLatestToast());
        // A cancelled ONE store answer reports error 1.
        answer(1024, PurchaseClient.answer(activity, r.intent));
        assertEquals(Integer.valueOf(1), rec.error);

        sdk().payOneStore(1, user, "1000", "a*b*c*gem_os*inapp", "e", "sig", "KRW", rec);
        PurchaseClient.payNext();
        answer(1024, PurchaseClient.answer(activity, started().intent));
        assertEquals(Integer.valueOf(1), rec.code);
        assertEquals(string("Q1_Resp_PayOrderConfirm_1"), rec.msg);
        // The purchase stays pending right after confirmation and clears only later, hence the
        // await.
        assertTrue(sdk().hasPendingOrder());
        await(() -> !sdk().hasPendingOrder());
        assertTrue(last("cmd=27 ").contains("code=0"));
    }

    @Test
    public void marketPayOrdersPaysAndReportsTheResult() {
        initSdk();
        String user = loginAsVisitor();
        // Baseline for the cmd=46 count, which grows by one for this order.
        long records = count("cmd=46 ");
        sdk().payMarket(3, user, 150, "item*1", "ext", "Gems", "", rec);
        IntentForResult r = started();
        assertTrue(last("cmd=25 ").contains("bank=mycard"));
        await(() -> count("cmd=46 ") == records + 1);
        // Market answers go back under the request code the SDK chose, read from the started
        // Intent.
        answer(r.requestCode, MyCardPay.answer(r.intent));
        assertEquals(Integer.valueOf(1003), rec.error);
        assertEquals(string("Q1_Pay_Fail"), rec.errorMsg);

        sdk().payMarket(3, user, 150, "item*1", "ext", "Gems", "", rec);
        r = started();
        MyCardPay.payNext();
        answer(r.requestCode, MyCardPay.answer(r.intent));
        await(() -> rec.code != null);
        assertEquals(Integer.valueOf(1001), rec.code);
        assertEquals(string("Q1_Pay_Success"), rec.msg);
        // The success report names the same orderId the SDK put in the MyCard Intent.
        assertTrue(last("cmd=32 ").contains(r.intent.getStringExtra("orderId")));

        sdk().payMarket(3, user, 150, "item*1", "ext", "Gems", "", rec);
        r = started();
        MyCardPay.payNext();
        // Cleared first so the await waits for this answer's error, not the earlier 1003.
        rec.error = null;
        // A copy of the Intent carrying an orderId the server does not know ends in error 2.
        answer(r.requestCode, MyCardPay.answer(new Intent(r.intent).putExtra("orderId", "no-such-order")));
        await(() -> rec.error != null);
        assertEquals(Integer.valueOf(2), rec.error);
    }

    // Rules

    @Test
    public void payRoutesByPayTypeAndSendsVisitorsToBindFirst() throws Exception {
        initSdk();
        String user = loginAsVisitor();
        long reports = count("cmd=47 ");
        // Before any pay mode is parsed, types 2, 3 and 5 start the MyCard, ONE store (1024) and
        // Google Play (10001) screens directly.
        payType(2);
        sdk().pay(1, user, "5", "a*b*c*gem*inapp", "e", "dp", 5, "TWD", rec);
        assertEquals("com.mycard.pay.PAY", started().intent.getAction());
        payType(3);
        sdk().pay(1, user, "5", "a*b*c*gem*inapp", "e", "dp", 5, "", rec);
        assertEquals(1024, started().requestCode);
        payType(5);
        sdk().pay(1, "gem_3", "5", "r", "e", "dp", 5, "", rec);
        assertEquals(10001, started().requestCode);

        // With pay mode 1, type 0 opens the web pay dialog and type 5 opens a pay-select dialog
        // that starts nothing until Continue is clicked.
        payMode(1);
        payType(0);
        sdk().pay(1, "p", "5", "r", "e", "dp", 5, "", rec);
        idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getViewId("q1web_container")));
        payType(5);
        sdk().pay(1, "gem_4", "5", "r", "e", "dp", 5, "", rec);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View goOn = dialog.findViewById(ResourceUtil.getViewId("q1payselect_continue"));
        assertEquals(View.VISIBLE, goOn.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        goOn.performClick();
        IntentForResult r = started();
        assertEquals(10001, r.requestCode);
        assertEquals("gem_4", r.intent.getStringExtra("sku"));
        // Five pay() calls since the baseline, at types 2, 3, 5, 0 and 5, give five more cmd=47
        // lines.
        await(() -> count("cmd=47 ") == reports + 5);

        // Mode 2 hides Continue, leaving Bind as the way forward; the call is made on another
        // thread and joined, then idle lets the main looper show the dialog.
        payMode(2);
        Thread game = new Thread(() -> sdk().payGoogleWithCurrency(1, "gem_5", 5, "r", "e", "dp", "USD", rec));
        game.start();
        game.join();
        idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getViewId("q1payselect_continue")).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getViewId("q1payselect_bind")).performClick();
        idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getViewId("q1visitorhint_google")));
        // After going back from the visitor hint, closing reports 1003 with the platform cancel
        // string.
        DialogManager.back();
        // Reset so the assertion sees only the close.
        rec.code = null;
        ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getViewId("q1toolbar_close")).performClick();
        assertEquals(Integer.valueOf(1003), rec.code);
        assertEquals(activity.getString(android.R.string.cancel), rec.msg);
    }

    @Test
    public void rechargeResultAndBackKeyAreReported() throws Exception {
        initSdk();
        sdk().pay(1, "p", "1", "r", "e", "s", 1, "", rec);
        Q1RechargeView page = Robolectric.buildActivity(Q1RechargeView.class, started().intent).setup().get();
        // onActivityResult is reached by reflection because Activity declares it protected; the
        // pay_result extra, success or fail, picks 1001 or 1003.
        Method onResult = Q1RechargeView.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(page, 5, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals(Integer.valueOf(1001), rec.code);
        assertEquals(string("Q1_Pay_Success"), rec.msg);
        onResult.invoke(page, 5, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
        assertEquals(Integer.valueOf(1003), rec.code);
        assertEquals(string("Q1_Pay_Fail"), rec.msg);
        rec.code = null;
        // The back key on the recharge page reports a cancel, like the JavaScript close.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Integer.valueOf(1003), rec.code);
        assertEquals(activity.getString(android.R.string.cancel), rec.msg);
    }

    @Test
    public void googlePurchaseRefusedByTheServerIsNotConsumed() throws Exception {
        initSdk();
        // With a different Q1_Pay_Key the order confirmation fails with code 2 and onSuccess never
        // fires.
        meta.putString("Q1_Pay_Key", "not-the-pay-key");
        sdk().payGoogle(1, "gem_6", 1, "r", "e", "order6", rec);
        PlayBillingService.payNext();
        Instrumentation.ActivityResult paid = PlayBillingService.answer(activity, started().intent);
        answer(10001, paid);
        await(() -> rec.error != null);
        assertEquals(Integer.valueOf(2), rec.error);
        assertEquals(string("Q1_Resp_PayOrderConfirm_2"), rec.errorMsg);
        assertNull(rec.sku);
        // The purchase token is still consumable afterwards, which shows the refused purchase was
        // left unconsumed.
        String token = new JSONObject(paid.getResultData().getStringExtra(PlayBillingService.PURCHASE_DATA))
                .getString("purchaseToken");
        assertEquals(PlayBillingService.OK, new PlayBillingService(activity).consumePurchase(token));
    }

    @Test
    public void oneStoreNeedsTheServiceAndAFullOrderItem() {
        initSdk();
        String user = loginAsVisitor();
        // Only three *-separated fields leave no fourth field for a product id: nothing starts and
        // no error is reported.
        sdk().payOneStore(1, user, "1000", "a*b*gem_os", "e", "sig", "KRW", rec);
        settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(rec.error);

        // Without an active network payOneStore fails at once with SERVICE_UNAVAILABLE, before any
        // cmd=25 line is written.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        long orders = count("cmd=25 ");
        sdk().payOneStore(1, user, "1000", "a*b*c*gem_os*inapp", "e", "sig", "KRW", rec);
        assertEquals(Integer.valueOf(PurchaseClient.SERVICE_UNAVAILABLE), rec.error);
        assertEquals(PurchaseClient.message(PurchaseClient.SERVICE_UNAVAILABLE), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(orders, count("cmd=25 "));
    }

    @Test
    public void keptOneStorePurchaseIsVerifiedAgainOnTheNextConnect() throws Exception {
        initSdk();
        String user = loginAsVisitor();
        sdk().payOneStore(1, user, "1000", "a*b*c*gem_os*inapp", "e", "sig", "KRW", rec);
        IntentForResult r = started();
        // Changing the key after the screen has started makes only the verification of the
        // completed purchase fail, so the purchase is kept pending.
        meta.putString("Q1_Pay_Key", "not-the-pay-key");
        long verifies = count("cmd=27 ");
        PurchaseClient.payNext();
        answer(1024, PurchaseClient.answer(activity, r.intent));
        await(() -> count("cmd=27 ") == verifies + 1);
        settle();
        assertTrue(sdk().hasPendingOrder());

        meta.putString("Q1_Pay_Key", PAY_KEY);
        setUpSdk(); // the next start of the game
        initSdk();
        // After a restart with the right key the kept purchase is verified again without a new pay
        // call, and the pending order clears.
        await(() -> !SdkInternal.getInstance().hasPendingOrder());
        assertTrue(last("cmd=27 ").contains("code=0"));
    }

    @Test
    public void marketOrderForAnUnknownUserFails() {
        initSdk();
        // A user id the server has never seen fails at order creation with code 2, so no MyCard
        // screen is started.
        sdk().payMarket(3, unique("nobody"), 150, "item*1", "ext", "Gems", "", rec);
        await(() -> rec.error != null);
        assertEquals(Integer.valueOf(2), rec.error);
        assertEquals(string("Q1_Resp_OrderAdd_2"), rec.errorMsg);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void iabResultMessages() {
        assertEquals("1:User Canceled", new IabResult(1, null).getMessage());
        assertEquals("-1002:Bad response received", new IabResult(-1002, " ").getMessage());
        assertEquals("Error consuming (response: 8:Item Not Owned)", new IabResult(8, "Error consuming").getMessage());
        assertEquals("42:Unknown", new IabResult(42, "").getMessage());
    }
}
