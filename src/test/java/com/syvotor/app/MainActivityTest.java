/*
 * Robolectric tests for the main game screen. They cover start-up and the splash screen, the
 * bridge calls the page makes, SDK events that the app forwards to the page as
 * javascript:callback(...) loads, back handling, and link routing. setUp clears the static state,
 * starts the update server and traps System.exit, but does not build the activity; each test calls
 * start(), so it can change the environment first. The static helpers sdk, role and listener read
 * the SDK singleton through reflection, and GameActivityTest also uses them.
 */
package com.syvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenvono.pay.Reflect;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvoNoSDK;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.inter.ZenvoNoSDKListener;

import net.jaltador.small.Small;
import net.jaltador.small.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GamePage.class)
public class MainActivityTest {
    private UpdateServer server;
    private MainActivity activity;
    private WebView webView;
    private Object bridge;

    @Before
    public void setUp() throws Exception {
        GamePage.newProcess();
        server = GamePage.startServer();
        GamePage.trapExit();
    }

    @After
    public void tearDown() {
        GamePage.releaseExit();
        server.stop();
    }

    /**
     * Builds a new activity each time it is called. A test may call it twice, and webView and
     * bridge then point at the newer one.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        // Null if the activity registered no interface under this name; call() would then fail on
        // it.
        bridge = page().getJavascriptInterface("zenvono_sdk");
        GamePage.settle();
    }

    private GamePage page() {
        return Shadow.extract(webView);
    }

    private void call(String line) throws Exception {
        assertTrue(GamePage.call(bridge, line));
    }

    /** The last callback the page got, as its JSON. */
    static JSONObject callback(int fromEnd) throws Exception {
        // fromEnd counts back from the newest load. With loads [url, cb1, cb2], fromEnd 1 gives
        // index 3 - 1 - 1 = 1, which is cb1. The assert fails if that load is not a callback.
        String load = GamePage.loads.get(GamePage.loads.size() - 1 - fromEnd);
        assertTrue(load, load.startsWith("javascript:callback("));
        // Strips the "javascript:callback(" prefix and the closing parenthesis, leaving the JSON
        // object the app passed.
        return new JSONObject(load.substring("javascript:callback(".length(), load.length() - 1));
    }

    /**
     * A singleton that newProcess clears between tests, so each test sees the one its own activity
     * created.
     */
    static ZenvoNoPaySDK sdk() {
        return ZenvoNoPaySDK.getInstance();
    }

    /** The role that the SDK holds: id, name, level, zone id, zone name. */
    static List<Object> role() {
        return Arrays.asList(Reflect.getFieldValue(sdk(), "roleId"), Reflect.getFieldValue(sdk(), "roleName"),
                Reflect.getFieldValue(sdk(), "roleLevel"), Reflect.getFieldValue(sdk(), "zoneId"),
                Reflect.getFieldValue(sdk(), "zoneName"));
    }

    /**
     * The listener the app gave the SDK; the tests call it directly to play SDK events.
     */
    static ZenvoNoSDKListener listener() {
        return (ZenvoNoSDKListener) Reflect.getFieldValue(sdk(), "listener");
    }

    @Test
    public void startLoadsTheGameAndStartsTheSdk() throws Exception {
        // The SDK's bundle must be known before any activity starts.
        assertNotNull(Small.getBundle("com.zenvono.pay"));
        start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(activity.getString(R.string.game_url), GamePage.loads.get(0));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; zenvono_sdk"));
        assertNotNull(bridge);
        // The init callback is expected as the second load, straight after the game URL.
        assertEquals("javascript:callback({\"callback\":\"onInitSuccess\"})", GamePage.loads.get(1));
        View splash = activity.findViewById(R.id.iv_splash);
        View loading = activity.findViewById(R.id.ll_loading);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The top progress bar is expected to mirror onProgressChanged directly.
        page().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar_top)).getProgress());
        GamePage.finish(webView);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        // A second activity in the same process must also hide its splash once its page finishes,
        // not only the first one.
        start();
        GamePage.finish(webView);
        assertEquals("a second start too", View.GONE, activity.findViewById(R.id.iv_splash).getVisibility());
    }

    @Test
    public void loginBeforeThePageFinishedReachesItWhenItFinishes() throws Exception {
        start();
        // Login before the page finished: the login answer is held back, so the newest callback is
        // still the init one until finish.
        call("login");
        assertEquals("onInitSuccess", callback(0).getString("callback"));
        GamePage.finish(webView);
        JSONObject login = callback(0);
        assertEquals("onLoginSuccess", login.getString("callback"));
        JSONObject msg = new JSONObject(login.getString("msg"));
        assertEquals(ZenvoNoSDK.getOpenId(), msg.getString("openId"));
        assertEquals(Reflect.getFieldValue(sdk(), "token"), msg.getString("token"));
    }

    @Test
    public void offlineStartWarnsAndItsButtonEndsTheApp() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the start-up check see the device as offline. Both activities
        // are checked in turn.
        shadowOf(network).setActiveNetworkInfo(null);
        List<Class<? extends Activity>> types = Arrays.asList(MainActivity.class, GameActivity.class);
        for (Class<? extends Activity> type : types) {
            // Reset on each pass so the second activity's exit is checked on its own.
            GamePage.exitStatus = null;
            Robolectric.buildActivity(type).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("警告", shadowOf(dialog).getTitle());
            assertEquals("网络不可连接,请检查网络后重进游戏!", shadowOf(dialog).getMessage());
            assertFalse(shadowOf(dialog).isCancelable());
            // The only button, the negative one, is expected to end the process with status 0.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            GamePage.settle();
            assertEquals(Integer.valueOf(0), GamePage.exitStatus);
        }
    }

    @Test
    public void loginAnswersReachThePage() throws Exception {
        start();
        GamePage.finish(webView);
        call("login");
        assertEquals("onLoginSuccess", callback(0).getString("callback"));
        assertTrue(callback(0).getString("msg").contains(ZenvoNoSDK.getOpenId()));

        Object token = Reflect.getFieldValue(sdk(), "token");
        // Still signed in: a cancel is only passed on to the page, and the token stays the same.
        listener().onLoginCancel();
        assertEquals("{\"callback\":\"onLoginCancel\"}", callback(0).toString());
        assertEquals("signed in: no new sign-in", token, Reflect.getFieldValue(sdk(), "token"));
        // With the open id cleared, the same cancel is expected to start a new sign-in, which
        // gives a new token.
        Reflect.setFieldValue(sdk(), "openId", "");
        listener().onLoginCancel();
        assertTrue(ZenvoNoSDK.isLogin());
        assertNotEquals(token, Reflect.getFieldValue(sdk(), "token"));

        listener().onLoginFailure("wrong password");
        assertEquals("wrong password", callback(0).getString("msg"));
        assertEquals("onLoginFailure", callback(0).getString("callback"));
    }

    @Test
    public void payHandsTheOrderToTheSdk() throws Exception {
        start();
        // The arguments are order id, amount, goods name, description and notify URL; the amount 6
        // is expected as "6.00". Without a completed payment, the page gets onPayBegin and then
        // onPayFailure, both carrying the SDK's order id.
        call("pay 1001 6 gem shiny https://notify.example/n");
        OrderInfo order = (OrderInfo) Reflect.getFieldValue(sdk(), "order");
        assertEquals(Arrays.asList("1001", "6.00", "gem", "shiny"),
                Arrays.asList(order.getOrderId(), order.getPayAmount(), order.getGoodsName(), order.getGoodsDesc()));
        assertEquals("https://notify.example/n", Reflect.getFieldValue(sdk(), "notifyUrl"));
        assertEquals("{\"callback\":\"onPayBegin\",\"msg\":\"" + order.getSdk_order_id() + "\"}", callback(1).toString());
        assertEquals("{\"callback\":\"onPayFailure\",\"msg\":\"" + order.getSdk_order_id() + "\"}", callback(0).toString());

        // Marks payments as completed so the next pay ends in success. finally clears it even if
        // the call throws, so the flag does not leak.
        ZenvoNoPaySDK.setPaid(true);
        try {
            call("pay 1003 6 gem shiny https://notify.example/n");
        } finally {
            ZenvoNoPaySDK.setPaid(false);
        }
        assertEquals("onPaySuccess", callback(0).getString("callback"));
    }

    @Test
    public void changeUserReloadsAndDropsTheHeldLogin() throws Exception {
        start();
        call("login");
        // changeUser is expected to send onChangeUser and then reload, which is why the callback
        // sits one before the last load.
        call("changeUser");
        assertEquals("reload", GamePage.loads.get(GamePage.loads.size() - 1));
        assertEquals("onChangeUser", callback(1).getString("callback"));
        assertFalse(ZenvoNoSDK.isLogin());
        GamePage.finish(webView);
        // After the reloaded page finishes, nothing follows the reload, so the login held before
        // the change is not delivered.
        assertEquals("reload", GamePage.loads.get(GamePage.loads.size() - 1));
    }

    @Test
    public void roleDataReachesTheSdk() throws Exception {
        start();
        // The arguments are role id, name, level (parsed as int because the bridge takes an int),
        // zone id, and a zone name that takes the rest of the line.
        call("setRoleData r1 hero 12 z3 zone three");
        assertEquals(Arrays.asList("r1", "hero", 12, "z3", "zone three"), role());
        call("roleUpgrade 13 thirteen");
        assertEquals(13, Reflect.getFieldValue(sdk(), "roleLevel"));
        assertEquals("thirteen", Reflect.getFieldValue(sdk(), "levelName"));
    }

    @Test
    public void callAppRunsOnlyTheActivitysPublicStringMethods() throws Exception {
        start();
        // callApp takes an activity method name and a string argument. An unknown name, and
        // isNetworkAvailable, are expected to be ignored, so only the two toasts appear and the
        // activity keeps running.
        call("callApp showToast hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        call("callApp showShortToast short one");
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        call("callApp noSuchMethod x");
        call("callApp isNetworkAvailable x");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackThenLogsOutAndEndsTheApp() throws Exception {
        start();
        // Following a link loads it through the shadow, which pushes it onto history, so the first
        // back can go back.
        page().getWebViewClient().shouldOverrideUrlLoading(webView, "https://game.example/shop");
        activity.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With nothing left to go back to, back is expected to send onLogout, finish the activity
        // and exit with status 0. settle runs the posted work and absorbs the trapped Exit.
        activity.onBackPressed();
        GamePage.settle();
        assertEquals("{\"callback\":\"onLogout\"}", callback(0).toString());
        assertTrue(activity.isFinishing());
        assertEquals(Integer.valueOf(0), GamePage.exitStatus);
    }

    @Test
    public void linksOpenInTheWebViewOrByIntent() {
        // Installed before start so that the activity's intent resolution can see the dialer.
        GamePage.withDialer();
        start();
        Application app = RuntimeEnvironment.getApplication();
        // An http link returns false, but the app is expected to load it into the WebView itself.
        assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(webView, "http://game.example/a"));
        assertEquals("http://game.example/a", GamePage.loads.get(GamePage.loads.size() - 1));
        // A tel link is expected to be taken and handed to the dialer. An unknown scheme has no
        // app to handle it, so it returns false and starts nothing.
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals("tel:10086", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(webView, "weird://x"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sdkNoticesReachThePage() throws Exception {
        start();
        call("login");
        // After login, these SDK calls are expected to reach the page as callbacks; the real-name
        // one carries the open id.
        ZenvoNoSDK.realNameRegister(activity);
        assertEquals("onRealNameRegister", callback(0).getString("callback"));
        assertTrue(callback(0).getString("msg").contains(ZenvoNoSDK.getOpenId()));
        ZenvoNoSDK.preventWallowQuery(activity);
        assertEquals("onPreventWallowQuery", callback(0).getString("callback"));
        listener().onPayCancel();
        assertEquals("{\"callback\":\"onPayCancel\"}", callback(0).toString());
        listener().onPayUnderway("o7");
        assertEquals("{\"callback\":\"onPayUnderway\",\"msg\":\"o7\"}", callback(0).toString());
        listener().onInitFailure("down");
        assertEquals("{\"callback\":\"onInitFailure\",\"msg\":\"down\"}", callback(0).toString());
    }
}
