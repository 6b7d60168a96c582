/*
 * Stand-in for the pay SDK's plug-in (a sign-in and billing service that can't be had here).
 * ZenvoNoSDK loads it by name once Small is set up and calls each member by reflection. It signs
 * a local account in and answers every payment unpaid; only a test's own setPaid(true) makes it
 * answer paid.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.inter.ZenvoNoSDKListener;

import net.jaltador.small.UpgradeManager;

import java.util.Map;
import java.util.UUID;

public class ZenvoNoPaySDK {
    private static final String TAG = "ZenvoNoPaySDK";
    private static ZenvoNoPaySDK instance;
    private static boolean paid = false;

    private Activity activity;
    private ZenvoNoSDKListener listener;
    private String openId = "";
    private String token;
    private OrderInfo order;
    private String notifyUrl;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String zoneId;
    private String zoneName;
    private String levelName;
    private String event;
    private Map<String, String> eventData;
    private boolean hideChangeAccount;
    private boolean debugMode;

    public static synchronized ZenvoNoPaySDK getInstance() {
        if (instance == null) {
            instance = new ZenvoNoPaySDK();
        }
        return instance;
    }

    /** For tests only: whether payments succeed. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void init(Activity act, ZenvoNoSDKListener listener) {
        this.activity = act;
        this.listener = listener;
        listener.onInitSuccess();
    }

    public void syvotorLogin(Activity act) {
        openId = UpgradeManager.getDeviceId2(act);
        token = UUID.randomUUID().toString();
        listener.onLoginSuccess(openId, token);
    }

    public boolean isLogin() {
        return !openId.isEmpty();
    }

    public String getOpenId() {
        return openId;
    }

    public void syvotorLogout(Activity act) {
        openId = "";
        token = null;
        listener.onLogout();
    }

    public void changeAccount(Activity act) {
        openId = "";
        token = null;
        listener.onChangeUser();
    }

    public void syvoTorPay(Activity act, OrderInfo orderInfo, String notifyUrl) {
        String sdkOrderId = UUID.randomUUID().toString();
        orderInfo.setSdk_order_id(sdkOrderId);
        this.order = orderInfo;
        this.notifyUrl = notifyUrl;
        Log.i(TAG, "pay: order " + orderInfo.getOrderId() + ", " + orderInfo.getPayAmount() + ", " + orderInfo.getGoodsName()
                + ", " + orderInfo.getGoodsDesc() + ", notify " + notifyUrl);
        listener.onPayBegin(sdkOrderId);
        if (paid) {
            listener.onPaySuccess(sdkOrderId);
        } else {
            listener.onPayFailure(sdkOrderId);
        }
    }

    public void resetPayStatus(Activity act) {
        order = null;
        notifyUrl = null;
    }

    public void setRoleData(Activity act, String roleId, String roleName, int roleLevel, String zoneId, String zoneName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
        Log.i(TAG, "role: " + roleId + ", " + roleName + ", level " + roleLevel + ", zone " + zoneId + ", " + zoneName);
    }

    public void roleUpgrade(Activity act, int level, String levelName) {
        this.roleLevel = level;
        this.levelName = levelName;
        Log.i(TAG, "role upgraded: level " + level + ", " + levelName);
    }

    public void onEvent(Activity act, String event, Map<String, String> data) {
        this.event = event;
        this.eventData = data;
    }

    public void realNameRegister(Activity act) {
        listener.onRealNameRegister("account " + openId + " is registered under a real name");
    }

    public void preventWallowQuery(Activity act) {
        listener.onPreventWallowQuery("account " + openId + " has no play-time limit");
    }

    public void syvotorViewUserInfo(Activity act) {
        Toast.makeText(act, "account " + openId, Toast.LENGTH_SHORT).show();
    }

    public void openSDKActivity(Activity act, int type) {
        Toast.makeText(act, "SDK page " + type, Toast.LENGTH_SHORT).show();
    }

    public void hideChangeAccount(boolean hide) {
        hideChangeAccount = hide;
    }

    public void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getChannelID() throws PackageManager.NameNotFoundException {
        return String.valueOf(metaData().get("AF_CHANNELID"));
    }

    public String getAppId() throws PackageManager.NameNotFoundException {
        return String.valueOf(metaData().get("AF_APPID"));
    }

    public String getAppName() {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public String getH5URL(String url) {
        return url;
    }

    private Bundle metaData() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }
}
