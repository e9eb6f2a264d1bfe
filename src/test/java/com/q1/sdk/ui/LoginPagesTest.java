/*
 * Clicks through the SDK's login, register, visitor, auto-login and real-name pages as a player
 * would, checking what the LoginRecorder receives, what is toasted and which requests the server
 * logs. The static helpers act on the latest dialog that is still showing and idle the main looper
 * after clicks, so each step sees the page the previous click opened. Server pay and real-name
 * modes are static switches set per test and reset after each one, while meta keys set before
 * initSdk choose the login type and whether quick start shows.
 */
package com.q1.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.q1.sdk.R;
import com.q1.sdk.TestBase;
import com.q1.sdk.core.AccountStore;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.db.dao.AccountHistoryDao;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import q1server.StandInServer;

/**
 * The login, visitor, account and real-name pages clicked through against the stand-in server.
 */
public class LoginPagesTest extends TestBase {

    /**
     * The modes are static, so without this reset a later test would inherit them.
     */
    @After
    public void resetServer() {
        StandInServer.setPayMode(0);
        StandInServer.setRealNameMode(0);
    }

    /**
     * A dialog counts only while showing; a closed one gives null, which lets tests assert that a
     * page went away. find and click need a page open.
     */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static <T extends View> T find(int id) {
        return dialog().findViewById(id);
    }

    /**
     * idle after the click runs the work the click posted, so the next lookup sees the resulting
     * page.
     */
    static void click(int id) {
        find(id).performClick();
        idle();
    }

    static void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /**
     * Advances the main looper's clock by ms, running delayed tasks such as the one-second steps
     * of the auto-login countdown.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String text(int id, Object... args) {
        return activity.getString(id, args);
    }

    static LoginRecorder visitorLogin() {
        LoginRecorder rec = new LoginRecorder();
        SdkInternal.getInstance().loginAsVisitor(rec);
        await(() -> rec.user != null);
        return rec;
    }

    /**
     * Sets Q1_Login_Type before calling loginByType, then idles so the chosen page is showing on
     * return.
     */
    LoginRecorder loginByType(int type) {
        meta.putInt("Q1_Login_Type", type);
        LoginRecorder rec = new LoginRecorder();
        SdkInternal.getInstance().loginByType(rec);
        idle();
        return rec;
    }

    /**
     * Counts both cmd=2 and cmd=7 lines, so a request of either kind shows up as a change.
     */
    private long loginRequests() {
        return server.log().stream().filter(l -> l.startsWith("cmd=2 ") || l.startsWith("cmd=7 ")).count();
    }

    @Test
    public void recentLoginAutoLogsInAndOffersAVisitorTheBindPage() {
        // Pay mode 1 is set before init; after the countdown, 3100 ms, the earlier visitor is
        // logged in again and the visitor bind hint page opens.
        StandInServer.setPayMode(1);
        initSdk();
        String id = visitorLogin().user.getUserId();
        LoginRecorder rec = loginByType(0);
        assertNotNull(find(R.id.q1auto_switch));
        idleFor(3100);
        assertEquals(id, rec.user.getUserId());
        assertNotNull(find(R.id.q1visitorhint_google));
    }

    @Test
    public void loginTypePicksThePage() {
        initSdk();
        // Each pair is a login type and a view its page holds: 1 the entry page, 3 the account
        // login field, 4 the guest button, and 0 and 2 both btn_login.
        int[][] cases = {{1, R.id.q1entry_login}, {3, R.id.q1login_account}, {4, R.id.q1_btn_guest_login},
                {0, R.id.btn_login}, {2, R.id.btn_login}};
        for (int[] c : cases) {
            loginByType(c[0]);
            assertNotNull("login type " + c[0], find(c[1]));
            DialogManager.close();
        }
    }

    @Test
    public void autoLoginCountsDownAndSwitchStopsItForThePageOfTheLoginType() {
        initSdk();
        visitorLogin();
        LoginRecorder rec = loginByType(3);
        TextView button = find(R.id.q1auto_switch);
        // The button text counts 3, 2, 1 in one-second steps; clicking it at 1 stops the countdown
        // and leaves the account page with its phone hint.
        for (int second = 3; second > 1; second--) {
            assertEquals(text(R.string.q1_auto_login_register, second), button.getText().toString());
            idleFor(1000);
        }
        assertEquals(text(R.string.q1_auto_login_register, 1), button.getText().toString());
        click(R.id.q1auto_switch);
        assertEquals(text(R.string.q1_hint_phone), ((EditText) find(R.id.q1login_account)).getHint().toString());
        rec.user = null;
        // Four more seconds pass with no login, and neither a token nor a user id remains.
        idleFor(4000);
        assertNull(rec.user);
        assertFalse(SdkInternal.getInstance().isTokenValid() || SdkInternal.getInstance().hasUserId());
        click(R.id.q1toolbar_close);
        assertEquals(2002, (int) rec.errorCode);
        assertEquals(text(R.string.q1_hint_cancel_login), rec.errorMsg);
        // After the stop the same login type opens a page with the account field again.
        loginByType(3);
        assertNotNull(find(R.id.q1login_account));
    }

    @Test
    public void visitorLoginGivesThisDeviceItsVisitor() {
        initSdk();
        LoginRecorder rec = visitorLogin();
        String id = rec.user.getUserId();
        assertTrue(id.length() > 0);
        rec.user = null;
        DialogManager.showLoginPanel();
        idle();
        // Quick start on the login panel and the guest button on the quick login panel both log in
        // the device's existing visitor, and no page is left showing.
        click(R.id.q1entry_quickstart);
        await(() -> rec.user != null);
        assertEquals(id, rec.user.getUserId());
        rec.user = null;
        DialogManager.showQuickLoginPanel();
        idle();
        click(R.id.q1_btn_guest_login);
        await(() -> rec.user != null);
        assertEquals(id, rec.user.getUserId());
        assertNull(dialog());
    }

    @Test
    public void quickStartHiddenWhenTurnedOff() {
        meta.putString("Q1_Quick_Start", "false");
        initSdk();
        DialogManager.showLoginPanel();
        idle();
        assertEquals(View.GONE, find(R.id.q1entry_quickstart).getVisibility());
    }

    @Test
    public void registerThenAccountLoginWithWrongAndRightPassword() {
        initSdk();
        LoginRecorder rec = loginByType(1);
        click(R.id.q1entry_register);
        click(R.id.q1toolbar_back);
        click(R.id.q1entry_register);
        String name = unique("player");
        type(R.id.q1register_account, name);
        type(R.id.q1register_password, "secret1");
        click(R.id.q1register_confirm);
        await(() -> rec.user != null);
        // The new user's id is the account name typed at registration.
        assertEquals(name, rec.user.getUserId());
        rec.user = null;
        DialogManager.showLoginPanel();
        idle();
        click(R.id.q1entry_login);
        type(R.id.q1login_account, name);
        type(R.id.q1login_password, "wrong");
        click(R.id.q1login_confirm);
        await(() -> rec.errorCode != null);
        // A wrong password ends in error code 3 with the Q1_Resp_Login_3 text; the page stays, so
        // only the password is retyped.
        assertEquals(3, (int) rec.errorCode);
        assertEquals(text(R.string.Q1_Resp_Login_3), rec.errorMsg);
        type(R.id.q1login_password, "secret1");
        click(R.id.q1login_confirm);
        await(() -> rec.user != null);
        // A successful login puts the account first in the stored history.
        assertEquals(name, AccountHistoryDao.getInstance().getAll().get(0).getAccount());
        // Closing a register page opened by showRegister(true) cancels the login with 2002 and
        // leaves no dialog showing.
        DialogManager.showRegister(true);
        idle();
        click(R.id.q1toolbar_close);
        assertEquals(2002, (int) rec.errorCode);
        assertNull(dialog());
    }

    @Test
    public void emptyFieldsSendNothingTakenNameFailsAndHistoryDeletes() {
        initSdk();
        loginByType(3);
        // Baseline of the requests loginRequests counts; the empty-field clicks below must add
        // none.
        long before = loginRequests();
        click(R.id.q1login_confirm);
        assertEquals(text(R.string.q1_hint_account_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.q1login_account, "someone");
        click(R.id.q1login_confirm);
        assertEquals(text(R.string.q1_hint_password_empty), ShadowToast.getTextOfLatestToast());
        DialogManager.showRegister(true);
        idle();
        click(R.id.q1register_confirm);
        assertEquals(text(R.string.q1_hint_account_empty), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(before, loginRequests());

        // A fresh name registers and closes the page; a second registration with it is refused
        // with Q1_Resp_Register_2.
        String name = unique("taken");
        type(R.id.q1register_account, name);
        type(R.id.q1register_password, "secret1");
        click(R.id.q1register_confirm);
        await(() -> dialog() == null);
        DialogManager.showRegister(true);
        idle();
        type(R.id.q1register_account, name);
        type(R.id.q1register_password, "other22");
        click(R.id.q1register_confirm);
        await(() -> text(R.string.Q1_Resp_Register_2).equals(ShadowToast.getTextOfLatestToast()));

        DialogManager.showLogin();
        idle();
        ListView list = find(R.id.q1login_history);
        AccountHistoryAdapter adapter = (AccountHistoryAdapter) list.getAdapter();
        assertEquals(name, adapter.getItem(0).getAccount());
        // Deleting from a history row removes the entry both from the list and from
        // AccountHistoryDao.
        adapter.getView(0, null, list).findViewById(R.id.q1_account_delete).performClick();
        assertEquals(0, adapter.getCount());
        assertTrue(AccountHistoryDao.getInstance().getAll().isEmpty());
    }

    @Test
    public void realNameCheckAfterLoginIsRecorded() {
        // Real-name mode 1 opens the identity check right after the visitor login.
        StandInServer.setRealNameMode(1);
        initSdk();
        visitorLogin();
        click(R.id.q1idauth_confirm);
        assertEquals(text(R.string.q1_hint_name_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.q1idauth_name, "Li Lei");
        click(R.id.q1idauth_confirm);
        assertEquals(text(R.string.q1_hint_id_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.q1idauth_id, "11010119900101123X");
        click(R.id.q1idauth_confirm);
        await(() -> dialog() == null);
        // After the check, AccountStore's login type is 1 and the server logs a cmd=13 line with
        // code=0.
        assertEquals(1, AccountStore.getInstance().getLoginType());
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("cmd=13 ") && l.contains("code=0")));
    }

    @Test
    public void closingTheLoginTimeCheckStillReportsTheLogin() {
        StandInServer.setRealNameMode(1);
        initSdk();
        LoginRecorder rec = visitorLogin();
        rec.user = null;
        // Closing the check that follows login still delivers the user to the login callback.
        click(R.id.q1toolbar_close);
        assertNotNull(rec.user);
        rec.user = null;
        DialogManager.showUserCenter();
        idle();
        // Opening the same check from the user center and closing it leaves no page and does not
        // repeat the login callback.
        click(R.id.q1center_realname);
        click(R.id.q1toolbar_close);
        assertNull(dialog());
        assertNull(rec.user);
    }

    @Test
    public void forcedCheckHasNoClose() {
        StandInServer.setRealNameMode(2);
        initSdk();
        visitorLogin();
        // In mode 2 the close button exists but is invisible, so the check cannot be dismissed.
        assertEquals(View.INVISIBLE, find(R.id.q1toolbar_close).getVisibility());
    }
}
