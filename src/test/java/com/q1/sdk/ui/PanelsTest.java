/*
 * Drives the SDK's panels through its singleton in Robolectric and checks what each shows: the
 * account panel before and after a visitor login, the user centre, the floating button, tips, a
 * login a day old, and the terms web page. Each test calls initSdk before any panel call, and
 * calls idle between a panel call and the checks that look up its views.
 */
package com.q1.sdk.ui;

import static com.q1.sdk.ui.LoginPagesTest.click;
import static com.q1.sdk.ui.LoginPagesTest.dialog;
import static com.q1.sdk.ui.LoginPagesTest.find;
import static com.q1.sdk.ui.LoginPagesTest.visitorLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.q1.sdk.R;
import com.q1.sdk.TestBase;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.TokenStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account panel, user centre, floating button, tip, close all, and the web page.
 */
public class PanelsTest extends TestBase {

    @Test
    public void accountPanelUserCenterFloatButtonTipAndCloseAll() {
        initSdk();
        SdkInternal sdk = SdkInternal.getInstance();
        sdk.showAccountPanel();
        // Before any login, the account panel gives this toast, which is checked by its text.
        assertEquals("请先登录.....", ShadowToast.getTextOfLatestToast());
        visitorLogin();
        sdk.showAccountPanel();
        idle();
        // The panel's account field must show the same name the SDK reports after the visitor
        // login.
        assertEquals(sdk.getAccountName(), ((TextView) find(R.id.q1center_account)).getText().toString());
        sdk.closeUi();
        assertNull(dialog());

        sdk.showUserCenter();
        assertNotNull(find(R.id.q1center_switch));
        sdk.dismissDialog();
        assertNull(dialog());

        // The floating button is looked up on the activity rather than with find, and clicking it
        // opens the panel with the account field.
        sdk.showFloatView(true);
        idle();
        activity.findViewById(R.id.q1float_button).performClick();
        assertNotNull(find(R.id.q1center_account));
        sdk.showFloatView(false);
        idle();
        assertNull(activity.findViewById(R.id.q1float_button));

        // An empty tip puts up no alert dialog, while a non-empty tip becomes the alert's message.
        sdk.showTip("");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sdk.showTip("Server maintenance at noon");
        idle();
        assertEquals("Server maintenance at noon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void accountPanelForALoginOlderThanADayOpensTheLoginPanel() {
        initSdk();
        visitorLogin();
        // Sets token_time, in epoch seconds, back by exactly 24 * 3600 seconds, and commit writes
        // it at once. With the token store also cleared, the account panel then shows the login
        // entry instead.
        activity.getSharedPreferences("q1_sdk", Context.MODE_PRIVATE).edit()
                .putLong("token_time", System.currentTimeMillis() / 1000 - 24 * 3600).commit();
        TokenStore.getInstance().clear();
        SdkInternal.getInstance().showAccountPanel();
        idle();
        assertNotNull(find(R.id.q1entry_login));
    }

    @Test
    public void termsLinkOpensAWebPageThatItsJsBridgeCloses() {
        meta.putInt("Q1_Login_Type", 4);
        initSdk();
        SdkInternal.getInstance().loginByType(new LoginRecorder());
        idle();
        // Tapping the terms link puts a WebView as the first child of the web container and loads
        // the protocol page into it.
        click(R.id.q1_tv_tos);
        WebView web = (WebView) ((ViewGroup) find(R.id.q1web_container)).getChildAt(0);
        assertEquals("https://www.vendor.example/sa/UserProtocol.html", shadowOf(web).getLastLoadedUrl());

        // Registers an activity that handles VIEW intents with a market scheme so the link can be
        // resolved.
        ComponentName market = new ComponentName(activity.getPackageName(), "MarketApp");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(market, filter);
        // Given a market URL, the page's client starts it as an outside intent, and the started
        // intent keeps the URL unchanged.
        web.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=game");
        assertEquals("market://details?id=game", shadowOf(activity).getNextStartedActivity().getDataString());

        ((JsBridge) shadowOf(web).getJavascriptInterface("android")).close();
        // After the JS bridge named android closes the page, the terms link can be tapped again,
        // and closing the web toolbar leads back to the panel with the link.
        idle();
        click(R.id.q1_tv_tos);
        click(R.id.q1toolbar_close);
        assertNotNull(find(R.id.q1_tv_tos));
        // With every dialog closed, openUrl opens a web page by itself, and closing its toolbar
        // leaves no dialog at all.
        DialogManager.close();
        DialogManager.openUrl("https://www.vendor.example/");
        idle();
        click(R.id.q1toolbar_close);
        assertNull(dialog());
    }
}
