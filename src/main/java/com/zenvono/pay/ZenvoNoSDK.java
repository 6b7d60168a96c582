/*
 * Static facade for login, payment, role and event calls whose implementation is an object
 * obtained by reflection after the Small plugin framework is set up. init switches Small to load
 * plugins from assets and pre-sets it up. sdkInit runs an update check, finishes Small setup,
 * fetches the implementation through a static getInstance on a class looked up by name, and
 * forwards init and the debug flag to it. Most other public methods go through callProxyMethod,
 * which invokes the named method on the held instance via Reflect; while no instance is held,
 * calls are dropped and most getters return an empty string or false.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.app.Application;

import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.inter.ZenvoNoSDKListener;
import com.zenvono.pay.utils.SmallLog;

import java.util.Map;

import net.jaltador.small.Bundle;
import net.jaltador.small.Small;
import net.jaltador.small.UpgradeManager;

public class ZenvoNoSDK {
    static String TAG = ZenvoNoSDK.class.getSimpleName();
    /**
     * Holds the restartApp argument of the latest sdkInit call, set before the asynchronous setup
     * begins.
     */
    public static boolean isRestartApp = false;

    /**
     * 实际代理类的实例对象
     */
    private static Object sProxyInstance;

    /**
     * 创建实际代理类的实例对象
     */
    private static void setUpProxyInstance() {
        // Only a non-null lookup result is kept; if the lookup yields null, the next call tries
        // again.
        if (sProxyInstance == null) {
            synchronized (ZenvoNoSDK.class) {
                // If the class cannot be found, classFrom returns null, getMethod on null throws
                // inside invokeStaticMethod, the declared-method fallback returns null for a null
                // class, and the proxy stays null.
                sProxyInstance = Reflect.invokeStaticMethod(Reflect.classFrom("com.zenvono.pay.ZenvoNoPaySDK"),
                        "getInstance", new Class[]{}, new Object[]{});
            }
        }
    }

    /**
     * 预初始化Small插件框架，从assets加载插件
     */
    public static void init(Application application) {
        // Called before preSetUp, so the asset-loading setting is already in place when pre-setup
        // runs.
        Small.setLoadFromAssets(true);
        Small.preSetUp(application);
    }

    public static void sdkInit(final Activity act, boolean restartApp, final ZenvoNoSDKListener listener) {
        isRestartApp = restartApp;
        // The proxy instance only exists after this chain finishes: the update check's callback,
        // then Small.setUp's completion, then setUpProxyInstance. Calls made before then are dropped.
        new UpgradeManager(act).checkUpdate(new UpgradeManager.FinishListener() {
            @Override
            public void onFinish() {
                Small.setUp(act, new Small.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // Must come first: _sdkInit and callProxySetDebugMode both go through
                        // callProxyMethod, which calls nothing while sProxyInstance is null.
                        setUpProxyInstance();
                        _sdkInit(act, listener);
                        // Pushes the cached flag after init, so a setDebugMode made before setup
                        // finished still reaches the implementation.
                        callProxySetDebugMode();
                    }
                });
            }
        });

    }

    public static void sdkInit(final Activity act, final ZenvoNoSDKListener listener) {
        // Defaults restartApp to false.
        sdkInit(act, false, listener);
    }

    /**
     * 初始化SDK
     *
     * @param act
     * @param listener
     */
    private static void _sdkInit(Activity act, ZenvoNoSDKListener listener) {
        // The parameter type arrays here and below must match the implementation's declared
        // signatures exactly, because Reflect's lookup applies no widening or boxing.
        callProxyMethod("init", new Class[]{Activity.class, ZenvoNoSDKListener.class}, new Object[]{act, listener});
    }

    /**
     * 登录接口
     *
     * @param act
     */
    public static void Login(Activity act) {
        callProxyMethod("syvotorLogin", new Class[]{Activity.class}, new Object[]{act});
    }


    /**
     * 注销方法
     *
     * @param act
     */
    public static void Logout(Activity act) {
        callProxyMethod("syvotorLogout", new Class[]{Activity.class}, new Object[]{act});
    }

    /**
     * 支付接口
     *
     * @param activity
     * @param orderInfo
     * @param extraParam
     */
    public static void pay(Activity activity, OrderInfo orderInfo, String extraParam) {
        callProxyMethod("syvoTorPay",
                new Class[]{Activity.class, OrderInfo.class, String.class},
                new Object[]{activity, orderInfo, extraParam});
    }


    /**
     * 添加角色数据接口
     *
     * @param act    Activity
     * @param zoneId 区服id
     * @param roleId 角色ID
     * @param level  角色等级
     */
    public static void setRoleData(Activity act, String roleId, String roleName, int level, String zoneId, String zoneName) {
        // Arguments go in method-parameter order: roleId, roleName, level, zoneId, zoneName. level
        // is boxed into the Object array and unboxed by invoke to match int.class.
        callProxyMethod("setRoleData",
                new Class[]{Activity.class, String.class, String.class, int.class, String.class, String.class},
                new Object[]{act, roleId, roleName, level, zoneId, zoneName});
    }

    /**
     * 角色升级接口
     *
     * @param act    Activity
     * @param level  角色等级
     * @param roleId 角色ID
     */
    public static void roleUpgrade(Activity act, int level, String roleId) {
        callProxyMethod("roleUpgrade",
                new Class[]{Activity.class, int.class, String.class},
                new Object[]{act, level, roleId});
    }

    /**
     * 实名制注册
     *
     * @param act Activity
     */
    public static void realNameRegister(Activity act) {
        callProxyMethod("realNameRegister", new Class[]{Activity.class}, new Object[]{act});
    }

    /**
     * 防沉迷查询
     *
     * @param act Activity
     */
    public static void preventWallowQuery(Activity act) {
        callProxyMethod("preventWallowQuery", new Class[]{Activity.class}, new Object[]{act});
    }

    /**
     * 获取openId
     *
     * @return
     */
    public static String getOpenId() {
        // Stays empty when there is no proxy, no such method, or a null return.
        String result = "";
        Object obj = callProxyMethod("getOpenId");
        if (obj != null) {
            result = (String) obj;
        }
        return result;
    }

    /**
     * 重置当前支付狀態
     *
     * @param activity
     */
    public static void resetPayStatus(Activity activity) {
        callProxyMethod("resetPayStatus", new Class[]{Activity.class}, new Object[]{activity});
    }

    /**
     * 埋点统计接口
     *
     * @param act   当前Activity
     * @param event 事件id
     * @param map   事件的数据key-value
     */
    public static void onEvent(Activity act, String event,
                               Map<String, String> map) {
        callProxyMethod("onEvent", new Class[]{Activity.class, String.class, Map.class}, new Object[]{act, event, map});
    }

    /**
     * 切换账号
     *
     * @param activity
     */
    public static void changeAccount(Activity activity) {
        callProxyMethod("changeAccount", new Class[]{Activity.class}, new Object[]{activity});
    }

    /**
     * 显示用户中心
     *
     * @param activity Activity
     */
    public static void viewUserInfo(Activity activity) {
        callProxyMethod("syvotorViewUserInfo", new Class[]{Activity.class}, new Object[]{activity});
    }

    /**
     * 显示/隐藏切换账号
     *
     * @param hide 是否隐藏切换账号
     */
    public static void hideChangeAccount(boolean hide) {
        callProxyMethod("hideChangeAccount", new Class[]{boolean.class}, new Object[]{hide});
    }

    /**
     * isLogin 接口用于检测用户是否登录
     *
     * @return
     */
    public static boolean isLogin() {
        boolean result = false;
        Object obj = callProxyMethod("isLogin");
        if (obj != null) {
            // The proxy's result is unboxed; false is returned whenever the call yields null.
            result = (boolean) obj;
        }
        return result;
    }

    /**
     * 获取SDK的版本
     *
     * @return sdk版本号
     */
    public static String getSDKVersion() {
        SmallLog.e(TAG, "getSDKVersion");
        // Read from Small's bundle registry by package name rather than from the proxy, so it does
        // not depend on sProxyInstance; an unknown bundle gives an empty string.
        Bundle bundle = Small.getBundle("com.zenvono.pay");
        return bundle == null ? "" : bundle.getVersionName();
    }

    /**
     * 获取默认渠道ID
     *
     * @return
     */
    public static String getChannelID() {
        String result = "";
        Object obj = callProxyMethod("getChannelID");
        if (obj != null) {
            result = (String) obj;
        }
        return result;
    }

    /**
     * 打开SDK中指定类型的页面
     */
    public static void openSDKActivity(Activity act, int type) {
        callProxyMethod("openSDKActivity", new Class[]{Activity.class, int.class}, new Object[]{act, type});
    }


    /**
     * Overload for proxy methods that take no parameters.
     */
    private static Object callProxyMethod(String methodName) {
        return callProxyMethod(methodName, new Class[0], new Object[0]);
    }

    private static Object callProxyMethod(String methodName, Class[] declareParamTypes, Object[] realParamValues) {
        // Guards every forwarded call made before sdkInit's chain has produced an instance.
        if (sProxyInstance == null) {
            return null;
        }
        // Reflect.invokeMethod returns null both for void methods and for failed lookups or calls,
        // so callers cannot tell these apart.
        return Reflect.invokeMethod(sProxyInstance, methodName, declareParamTypes, realParamValues);
    }


    /**
     * Local copy of the debug flag: setDebugMode writes it, and isDebugMode overwrites it with the
     * proxy's answer when one is available.
     */
    private static boolean isDebugMode = false;

    public static boolean isDebugMode() {
        // Example: before setup, setDebugMode(true) followed by isDebugMode() returns true from
        // the cache; after setup, the proxy's value replaces the cached one.
        Object result = callProxyIsDebugMode();
        if (result != null) {
            isDebugMode = (boolean) result;
        }
        return isDebugMode;
    }

    public static void setDebugMode(boolean mode) {
        isDebugMode = mode;
        // Forwards immediately; if no proxy exists yet, the call is dropped and the cached value
        // is resent at the end of sdkInit.
        callProxySetDebugMode();
    }


    private static void callProxySetDebugMode() {
        callProxyMethod("setDebugMode", new Class[]{boolean.class}, new Object[]{isDebugMode});
    }

    private static Object callProxyIsDebugMode() {
        return callProxyMethod("isDebugMode");
    }

    public static String getH5URL(String url) {
        Object obj = callProxyMethod("getH5URL", new Class[]{String.class}, new Object[]{url});
        // Any non-null result is converted with toString and null becomes an empty string, as in
        // the two getters below.
        return obj == null ? "" : obj.toString();
    }

    public static String getAppId() {
        Object obj = callProxyMethod("getAppId");
        return obj == null ? "" : obj.toString();
    }

    public static String getAppName() {
        Object obj = callProxyMethod("getAppName");
        return obj == null ? "" : obj.toString();
    }
}
