/*
 * Robolectric tests for the second game screen, whose page talks to the app through the "sdkpay"
 * bridge. Each test starts as a fresh process: SDK statics cleared, the local update server up,
 * System.exit trapped, and the activity built through setup. The tests then drive the page, the
 * bridge and the SDK listener, and read the SDK's fields through reflection with the helpers
 * shared from MainActivityTest. tearDown releases the exit trap before stopping the server.
 */
package com.syvotor.app;

import static com.syvotor.app.MainActivityTest.listener;
import static com.syvotor.app.MainActivityTest.role;
import static com.syvotor.app.MainActivityTest.sdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvono.pay.Reflect;
import com.zenvono.pay.ZenvoNoSDK;
import com.zenvono.pay.entity.OrderInfo;

import net.jaltador.small.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GamePage.class)
public class GameActivityTest {
    private UpdateServer server;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private WebView webView;
    private Object bridge;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, because the SDK singletons and GamePage's
        // recorded loads are static and would otherwise carry over from an earlier test.
        GamePage.newProcess();
        server = GamePage.startServer();
        GamePage.trapExit();
        // setup runs create, start and resume, so the sign-in checked below has already begun;
        // settle at the end of this method waits for the app's threads.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // Kept as Object because the tests reach its methods only through GamePage.call, by
        // reflection.
        bridge = page().getJavascriptInterface("sdkpay");
        GamePage.settle();
    }

    @After
    public void tearDown() {
        GamePage.releaseExit();
        server.stop();
    }

    private GamePage page() {
        return Shadow.extract(webView);
    }

    private void call(String line) throws Exception {
        // A mistyped or missing bridge method fails the test instead of passing silently.
        assertTrue(GamePage.call(bridge, line));
    }

    @Test
    public void startSignsInAndHandsTheAccountToThePage() {
        assertEquals("Syvotor", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_loading).getVisibility());
        // Before the page finishes, only the login page has loaded; the account script is expected
        // to follow onPageFinished.
        assertTrue(GamePage.loads.get(0).startsWith("https://h5.example/tes/login.php?"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; sdkpay"));
        assertTrue(ZenvoNoSDK.isLogin());
        assertEquals(1, GamePage.loads.size());
        GamePage.finish(webView);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_loading).getVisibility());
        String account = "javascript:get_account('" + ZenvoNoSDK.getOpenId() + "')";
        assertEquals(account, GamePage.loads.get(1));

        // Read before the page changes so the test can tell whether a second sign-in replaced the
        // token.
        Object token = Reflect.getFieldValue(sdk(), "token");
        page().getWebViewClient().shouldOverrideUrlLoading(webView, "https://h5.example/tes/server.php");
        GamePage.finish(webView);
        assertNotEquals("a later page load signs in again", token, Reflect.getFieldValue(sdk(), "token"));
        assertEquals(account, GamePage.loads.get(GamePage.loads.size() - 1));
    }

    @Test
    public void chargeAndActorInfoReachTheSdk() throws Exception {
        long before = System.currentTimeMillis();
        // The arguments are amount, goods name, then a description that takes the rest of the
        // line. The order id is expected to be the current time in milliseconds, so it must fall
        // between before and now; the amount 6 is expected as "6.00".
        call("charge 6 gem shiny gem");
        OrderInfo order = (OrderInfo) Reflect.getFieldValue(sdk(), "order");
        long serial = Long.parseLong(order.getOrderId());
        assertTrue(serial >= before && serial <= System.currentTimeMillis());
        assertEquals(Arrays.asList("6.00", "gem", "shiny gem"),
                Arrays.asList(order.getPayAmount(), order.getGoodsName(), order.getGoodsDesc()));
        assertEquals(activity.getString(R.string.notify_url), Reflect.getFieldValue(sdk(), "notifyUrl"));
        // On this bridge, pay is expected to leave the order that charge set unchanged.
        call("pay 9 1 other desc");
        assertEquals(order, Reflect.getFieldValue(sdk(), "order"));

        // The arguments run zone id, level, role id, role name, while role() reads them in the
        // SDK's order; the zone name is expected to be built from zone id 3.
        call("actorinfo 3 12 r1 hero");
        assertEquals(Arrays.asList("r1", "hero", 12, "3", "双线3区"), role());
    }

    @Test
    public void backLogsOutAndDestroyEndsTheApp() {
        // Counted first so that reloads made during start-up do not matter; onChangeUser should
        // add exactly one.
        int reloads = page().getReloadInvocations();
        listener().onChangeUser();
        assertEquals(reloads + 1, page().getReloadInvocations());
        // An empty open id signs the SDK out, so a cancelled login is expected to sign in again
        // instead of only reporting the cancel.
        Reflect.setFieldValue(sdk(), "openId", "");
        listener().onLoginCancel();
        assertTrue(ZenvoNoSDK.isLogin());
        boolean[] cancelled = {false};
        // The SSL error handler is expected to cancel the load; the flag records that cancel was
        // called.
        page().getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        activity.onBackPressed();
        assertFalse(ZenvoNoSDK.isLogin());
        assertTrue(activity.isFinishing());
        // The trapped System.exit surfaces here as GamePage.Exit; catching it lets the test check
        // the exit status and the WebView teardown below.
        try {
            controller.pause().stop().destroy();
        } catch (GamePage.Exit exit) {
            // System.exit(0) at the end of onDestroy
        }
        assertEquals(Integer.valueOf(0), GamePage.exitStatus);
        assertTrue(page().wasClearHistoryCalled());
        assertTrue(page().wasDestroyCalled());
        assertEquals(null, webView.getParent());
    }
}
