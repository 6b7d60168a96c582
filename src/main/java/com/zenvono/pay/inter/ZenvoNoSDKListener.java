/*
 * Callbacks a caller implements to receive results: success, failure or cancel of init, login and
 * pay, plus logout, user change, order-id progress, and two string-carrying queries.
 */
package com.zenvono.pay.inter;

public interface ZenvoNoSDKListener {

    void onInitSuccess();
    void onInitFailure(String msg);
    void onLoginSuccess(String userId,String extraData);
    void onLoginFailure(String msg);
    void onLoginCancel();
    void onLogout();
    void onChangeUser();
    void onPayBegin(String orderId);
    void onPaySuccess(String orderId);
    void onPayFailure(String msg);
    void onPayCancel();
    void onPayUnderway(String orderId);
    void onRealNameRegister(String credentials);
    void onPreventWallowQuery(String content);
}
