package com.zenvono.pay.api;

import android.app.Activity;

import com.zenvono.pay.inter.ZenvoNoSDKListener;

/**
 * The entry points a game calls. Every result comes back through the ZenvoNoSDKListener passed to
 * init, so init is expected before the other calls.
 */
public interface IDispatcher {
    /**
     * 初始化SDK
     */
    void init(Activity context , ZenvoNoSDKListener listener);

    /**
     * 调用登陆
     */
    void login(final Activity context);
    /**
     * 调用注销
     */
    void logout(Activity context);
    /**
     * 切换账号
     */
    void changeAccount(Activity context);
    /**
     * 支付
     */
    void pay(final Activity context , AFParams params);
    /**
     * 传递角色信息
     */
    void setRoleData(final Activity context, String roleId,
                             String roleName, int roleLevel,
                             String serverId,String serverName);

}
