/*
 * Drives the public ServerApi calls against the local test server and checks the reply that
 * reaches an ApiCallback. Reply records a success or an error; call sends one request and blocks
 * in await until one of them arrives. registerAndLogin gives later steps a logged-in account, and
 * verification codes are read back from the server with lastCode. Swapping the server URL or the
 * app key in the meta-data produces a sign error, a success without a user name and an unreachable
 * host. The last test also shows that a cancelled RequestHandler delivers nothing.
 */
package com.q1.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.TestBase;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.core.task.RequestHandler;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetSocketAddress;

/**
 * Every public ServerApi method reaches the stand-in server and answers its callback from what
 * the server did; then the rules the calls rest on (sign, result-code messages, cancellation).
 */
public class ServerApiTest extends TestBase {

    /**
     * Records one reply.
     */
    static class Reply extends ApiCallback {
        /**
         * One of json and code is set by the callbacks; done() waits for whichever comes first.
         */
        volatile JSONObject json;
        volatile Integer code;
        /**
         * The string resource id the SDK chose for the error code, compared with
         * ResourceUtil.getStringId below.
         */
        volatile int msgId;

        @Override
        public void onSuccess(JSONObject json) {
            this.json = json;
        }

        @Override
        public void onError(int code, int msgId) {
            // msgId is written before code because done() stops waiting as soon as code is
            // non-null, so a test reading msgId right after done() sees it set.
            this.msgId = msgId;
            this.code = code;
        }

        Reply done() {
            // Fails the test after ten seconds if neither callback came.
            await(() -> json != null || code != null);
            return this;
        }

        boolean ok() {
            // True for a success reply, false for an error reply.
            return done().json != null;
        }
    }

    private String registerAndLogin(String name, String password) {
        // Both steps are asserted here, so a failed register or login stops the test at this point
        // rather than in a later step.
        assertTrue(call(r -> ServerApi.register(name, password, 1, r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.login(name, password, r, new RequestHandler(), true)).ok());
        return name;
    }

    interface Request {
        void send(Reply reply);
    }

    /**
     * Each request gets a fresh Reply and is waited for, so the calls in a test run one after
     * another in order.
     */
    private static Reply call(Request request) {
        Reply reply = new Reply();
        request.send(reply);
        return reply.done();
    }

    @Test
    public void accountsRegisterLogInAndChangePassword() {
        initSdk();
        String name = registerAndLogin(unique("acc"), "secret1");
        Reply wrong = call(r -> ServerApi.login(name, "nope", r, new RequestHandler(), false));
        // A wrong password comes back as code 3 with the login message resource for that code.
        assertEquals(Integer.valueOf(3), wrong.code);
        assertEquals(ResourceUtil.getStringId("Q1_Resp_Login_3"), wrong.msgId);
        // Registering the same name again is refused with code 2.
        assertEquals(Integer.valueOf(2), call(r -> ServerApi.register(name, "x", 1, r, new RequestHandler())).code);

        assertTrue(call(r -> ServerApi.queryUserInfo(name, r, new RequestHandler())).ok());
        // An unknown name gets an error reply.
        assertFalse(call(r -> ServerApi.queryUserInfo(unique("none"), r, new RequestHandler())).ok());
        assertFalse(call(r -> ServerApi.changePassword(name, "bad", "secret2", r, new RequestHandler())).ok());
        // The change succeeds only with the current password; afterwards the new password logs in.
        assertTrue(call(r -> ServerApi.changePassword(name, "secret1", "secret2", r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.login(name, "secret2", r, new RequestHandler(), false)).ok());
        assertTrue(call(r -> ServerApi.verifyRealName("Li Lei", "110101199003070000", r, new RequestHandler())).ok());
    }

    @Test
    public void verificationCodesBindPhonesAndResetPasswords() {
        initSdk();
        String name = registerAndLogin(unique("ph"), "pw1");
        // 1 followed by up to ten digits from the clock, so each run asks for a number the server
        // has not seen.
        String phone = "1" + System.nanoTime() % 10000000000L;
        assertTrue(call(r -> ServerApi.requestPhoneCode(phone, r, new RequestHandler())).ok());
        // A wrong code is refused; lastCode reads the code the server last issued for this number.
        assertFalse(call(r -> ServerApi.bindPhone(phone, "0", 1, r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.bindPhone(phone, server.lastCode(phone), 1, r, new RequestHandler())).ok());

        assertTrue(call(r -> ServerApi.sendPhoneResetCode(phone, r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.verifyIdCard(phone, server.lastCode(phone), "110101199003070000", r, new RequestHandler())).ok());
        // A new code is requested for the reset instead of reusing the one given to verifyIdCard.
        assertTrue(call(r -> ServerApi.sendPhoneResetCode(phone, r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.resetPasswordByPhone(phone, server.lastCode(phone), "pw2", 1, r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.login(name, "pw2", r, new RequestHandler(), false)).ok());

        // The email address is made unique in the same way as the account names.
        String email = unique("m") + "@example.com";
        assertTrue(call(r -> ServerApi.sendEmailCode(email, r, new RequestHandler())).ok());
        assertFalse(call(r -> ServerApi.resetPasswordByEmail(email, "0", "id", r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.resetPasswordByEmail(email, server.lastCode(email), "id", r, new RequestHandler())).ok());
    }

    @Test
    public void visitorsThirdPartiesConfigAndOrders() {
        initSdk();
        // The config reply carries the paymode field, the same field that TestBase parses into
        // PaySwitch.
        assertTrue(call(r -> ServerApi.requestServerConfig(r, new RequestHandler())).json.has("paymode"));
        String openId = unique("open");
        assertTrue(call(r -> ServerApi.openLogin(false, "app", "tok", "2", openId, r, new RequestHandler())).ok());
        // The user id stored by the open login becomes the payer of the orders below.
        String user = ToastUtil.getUserId();

        Reply guest = call(r -> ServerApi.guestLogin(r, new RequestHandler()));
        // A second guest login returns the same userid as the first.
        assertEquals(guest.json.optInt("userid"), call(r -> ServerApi.guestLogin(r, new RequestHandler())).json.optInt("userid"));
        String other = unique("open");
        assertTrue(call(r -> ServerApi.bindThirdParty(true, false, "app", "tok", "1", other, r, new RequestHandler())).ok());
        // The open id already logged in above with type 2 cannot be bound again and gets code 6.
        assertEquals(Integer.valueOf(6), call(r -> ServerApi.bindThirdParty(true, false, "app", "tok", "2", openId, r, new RequestHandler())).code);

        // The order is signed with the md5 of the user id followed by APP_KEY.
        Reply order = call(r -> ServerApi.submitOrder(3, "USD", "1", user, "100", "a*b*c*Gem*inapp", "cp1",
                ToastUtil.md5(user + APP_KEY), r, new RequestHandler()));
        assertNotNull(order.json.optString("orderid", null));
        // An order for an unknown user is refused with code 2, although it is signed the same way.
        assertEquals(Integer.valueOf(2), call(r -> ServerApi.submitOrder(3, "USD", "1", "nobody", "100", "x", "cp3",
                ToastUtil.md5("nobody" + APP_KEY), r, new RequestHandler())).code);

        String data = "{\"orderId\":\"" + order.json.optString("orderid") + "\",\"productId\":\"gem\",\"purchaseToken\":\"" + unique("t") + "\"}";
        // The first check of a purchase token succeeds; the same data sent a second time is
        // refused.
        assertTrue(call(r -> ServerApi.verifyGooglePurchase(data, "sig", r, new RequestHandler())).ok());
        assertFalse(call(r -> ServerApi.verifyGooglePurchase(data, "sig", r, new RequestHandler())).ok());
        String data2 = "{\"orderId\":\"o2\",\"productId\":\"gem\",\"purchaseId\":\"" + unique("p") + "\"}";
        // purchase takes a purchaseId field where verifyGooglePurchase takes a purchaseToken.
        assertTrue(call(r -> ServerApi.purchase(data2, "sig", "android", r, new RequestHandler())).ok());
        assertTrue(call(r -> ServerApi.reportPayResult("{\"orderId\":\"" + order.json.optString("orderid") + "\"}", r, new RequestHandler())).ok());
    }

    @Test
    public void aBadSignIsRefusedWithItsMessage() {
        initSdk();
        // The key is changed after init, so this request is signed with a key the server does not
        // hold and the reply is code 1.
        meta.putString("Q1_App_Key", "wrong-key");
        Reply reply = call(r -> ServerApi.login("someone", "pw", r, new RequestHandler(), false));
        assertEquals(Integer.valueOf(1), reply.code);
        assertEquals(ResourceUtil.getStringId("Q1_Resp_Login_1"), reply.msgId);
        // a code that has no message of its own gets the general one
        assertEquals(ResourceUtil.getStringId("Q1_Resp_Error"), ResultCodeChecker.getInstance().getResId(2, 99));
        assertEquals(ResourceUtil.getStringId("Q1_Resp_Login_N1"), ResultCodeChecker.getInstance().getResId(2, -1));
    }

    @Test
    public void aSuccessWithoutAUserNameIsOnlyAnError() throws Exception {
        initSdk();
        // A separate server on a free loopback port answers every path with code 0 and an empty
        // username.
        HttpServer nameless = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nameless.createContext("/", exchange -> {
            byte[] body = "{\"code\":0,\"userid\":7,\"username\":\"\",\"openinfo\":\"t\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nameless.start();
        // Requests from this line on go to the new server, because the SDK takes the URL from the
        // meta-data.
        meta.putString("Q1_Server_Url", "http://127.0.0.1:" + nameless.getAddress().getPort() + "/");
        Reply login = call(r -> ServerApi.login("someone", "pw", r, new RequestHandler(), true));
        Reply open = call(r -> ServerApi.openLogin(false, "app", "token", "2", "open", r, new RequestHandler()));
        // settle lets any late callback arrive before the server stops, so the null json checked
        // below shows that no success followed the error.
        settle();
        nameless.stop(0);
        assertEquals(Integer.valueOf(-1), login.code);
        assertNull(login.json);
        assertEquals(Integer.valueOf(-1), open.code);
        assertNull(open.json);
    }

    @Test
    public void noServerGivesAnErrorAndACancelledHandlerGetsNoReply() {
        initSdk();
        RequestHandler handler = new RequestHandler();
        Reply cancelled = new Reply();
        // The request is cancelled right after it is sent; both fields still being null after
        // settle shows the callback never ran.
        ServerApi.queryUserInfo("x", cancelled, handler);
        handler.cancel();
        settle();
        assertNull(cancelled.json);
        assertNull(cancelled.code);

        // Nothing listens on loopback port 1, so the connection fails and the error code is
        // ResponseParser.NO_REPLY.
        meta.putString("Q1_Server_Url", "http://127.0.0.1:1/");
        assertEquals(Integer.valueOf(ResponseParser.NO_REPLY), call(r -> ServerApi.guestLogin(r, new RequestHandler())).code);
    }
}
