/*
 * Robolectric tests of the ZenvoNoSDK facade before and after sdkInit. setUp gives each test a
 * fresh process state, a running update server and a live activity. Before init, the facade's
 * calls do nothing and its getters give empty strings. After init and GamePage.settle, the calls
 * reach the ZenvoNoPaySDK singleton, and the sdk helper reads that singleton's private fields to
 * see what arrived.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syvotor.app.GamePage;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.inter.ZenvoNoSDKListener;

import net.jaltador.small.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZenvoNoSDKTest {
    /**
     * Each listener call is recorded in order, so a test can check a callback by its index or by
     * taking the last entry.
     */
    private final List<String> answers = new ArrayList<>();
    private final ZenvoNoSDKListener listener = (ZenvoNoSDKListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ZenvoNoSDKListener.class}, (proxy, method, args) -> {
                // Only the first argument is kept, and a call with no arguments records just its
                // name. For example, onLoginSuccess(openId, token) is written as "onLoginSuccess "
                // plus the openId, and the token is dropped.
                answers.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            });
    private UpdateServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        GamePage.newProcess();
        server = GamePage.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads a private field of the plug-in singleton by name through Reflect.
     */
    private Object sdk(String field) {
        return Reflect.getFieldValue(ZenvoNoPaySDK.getInstance(), field);
    }

    @Test
    public void beforeSetUpTheCallsDoNothing() {
        ZenvoNoSDK.Login(activity);
        ZenvoNoSDK.pay(activity, new OrderInfo(), "");
        assertFalse(ZenvoNoSDK.isLogin());
        assertEquals("", ZenvoNoSDK.getOpenId());
        assertEquals("", ZenvoNoSDK.getChannelID());
        assertEquals("", ZenvoNoSDK.getAppId());
        assertEquals("", ZenvoNoSDK.getAppName());
        assertEquals("", ZenvoNoSDK.getH5URL("https://h5.example/"));
        // The SDK version is reported even before init.
        assertEquals("1.0.4", ZenvoNoSDK.getSDKVersion());
        // A debug mode set before init is held by the facade and reaches the plug-in once init
        // runs, as the final assertion shows.
        ZenvoNoSDK.setDebugMode(true);
        assertTrue(ZenvoNoSDK.isDebugMode());

        ZenvoNoSDK.sdkInit(activity, listener);
        GamePage.settle();
        assertEquals(Collections.singletonList("onInitSuccess"), answers);
        assertEquals(true, sdk("debugMode"));
    }

    @Test
    public void afterSetUpTheCallsReachThePlugIn() {
        ZenvoNoSDK.sdkInit(activity, listener);
        GamePage.settle();
        ZenvoNoSDK.Login(activity);
        assertTrue(ZenvoNoSDK.isLogin());
        String openId = ZenvoNoSDK.getOpenId();
        // Index 0 holds onInitSuccess, so the login callback is at index 1.
        assertEquals("onLoginSuccess " + openId, answers.get(1));
        ZenvoNoSDK.viewUserInfo(activity);
        assertEquals("account " + openId, ShadowToast.getTextOfLatestToast());
        ZenvoNoSDK.hideChangeAccount(true);
        assertEquals(true, sdk("hideChangeAccount"));

        OrderInfo order = new OrderInfo("o1", "1.00", "gem", "a gem");
        ZenvoNoSDK.pay(activity, order, "https://notify.example/n");
        // The plug-in answers payments as failed unless told otherwise, after writing its own
        // order id into the given OrderInfo. That is why the last answer names that id.
        assertEquals("onPayFailure " + order.getSdk_order_id(), answers.get(answers.size() - 1));
        ZenvoNoSDK.resetPayStatus(activity);
        assertNull(sdk("order"));

        ZenvoNoSDK.setRoleData(activity, "r1", "hero", 3, "z1", "zone one");
        ZenvoNoSDK.roleUpgrade(activity, 4, "four");
        assertEquals(4, sdk("roleLevel"));
        assertEquals("zone one", sdk("zoneName"));
        Map<String, String> data = Collections.singletonMap("k", "v");
        ZenvoNoSDK.onEvent(activity, "levelUp", data);
        assertEquals("levelUp", sdk("event"));
        assertEquals(data, sdk("eventData"));

        ZenvoNoSDK.realNameRegister(activity);
        ZenvoNoSDK.preventWallowQuery(activity);
        // The two callbacks come in call order, so they are the last two entries.
        assertTrue(answers.get(answers.size() - 2).startsWith("onRealNameRegister "));
        assertTrue(answers.get(answers.size() - 1).startsWith("onPreventWallowQuery "));

        assertEquals("1.0.4", ZenvoNoSDK.getSDKVersion());
        // The channel and app ids come from the application's meta-data, and the name comes from
        // the application's label.
        assertEquals("1", ZenvoNoSDK.getChannelID());
        assertEquals("1001", ZenvoNoSDK.getAppId());
        assertEquals("Syvotor", ZenvoNoSDK.getAppName());
        assertEquals("https://h5.example/", ZenvoNoSDK.getH5URL("https://h5.example/"));
        ZenvoNoSDK.openSDKActivity(activity, 2);
        assertEquals("SDK page 2", ShadowToast.getTextOfLatestToast());
        ZenvoNoSDK.setDebugMode(true);
        assertTrue(ZenvoNoSDK.isDebugMode());
        // Once the plug-in is set up, isDebugMode reads the plug-in's own field, so changing that
        // field alone changes the answer.
        Reflect.setFieldValue(ZenvoNoPaySDK.getInstance(), "debugMode", false);
        assertFalse("the plug-in's mode wins", ZenvoNoSDK.isDebugMode());

        // changeAccount clears the sign-in just as Logout does, but it reports onChangeUser
        // instead of onLogout.
        ZenvoNoSDK.changeAccount(activity);
        assertFalse(ZenvoNoSDK.isLogin());
        assertEquals("onChangeUser", answers.get(answers.size() - 1));
        ZenvoNoSDK.Logout(activity);
        assertEquals("onLogout", answers.get(answers.size() - 1));
    }
}
