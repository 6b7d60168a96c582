/*
 * Hosts an HTML game in a WebView and connects it in both directions to an account and payment
 * SDK. onCreate checks connectivity, configures the WebView, loads the game URL from resources and
 * then initialises the SDK with a listener. That listener forwards each SDK result to the page by
 * loading a javascript:callback(...) URL that carries a JSON object with a callback name and an
 * optional msg. The page calls into Java through JsInterface, and each bridge method posts its SDK
 * call onto the main-thread handler. A login success that arrives before the page has finished
 * loading is kept in openId and token and replayed by onPageFinished; isPageFinished decides which
 * of the two paths is taken.
 */
package com.syvotor.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvotor.app.utils.LogUtil;
import com.zenvono.pay.ZenvoNoSDK;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.inter.ZenvoNoSDKListener;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础版本的Activity
 *
 */
public class MainActivity extends Activity {
    /**
     * The single WebView that every SDK callback writes its javascript:callback(...) URL into.
     */
    WebView mWebView;
    public static final String TAG = "GameActivity";
    private String GAME_URL;// 游戏url

    /**
     * Cleared on the first page finish, so the splash image and loading layout are hidden only
     * once.
     */
    private boolean isFirst = true;
    /**
     * Set true by the delayed onPageFinished runnable and set false again when onLoginSuccess
     * delivers straight to the page. A second login success before the next page finish is
     * therefore stored rather than sent.
     */
    private boolean isPageFinished;
    /**
     * Holds a pending login for replay. onPageFinished replays it on every finish while this is
     * non-empty, and only onChangeUser clears it (token is left as it is).
     */
    private String openId;
    private String token;
    /**
     * Created on the main thread in onCreate. JsInterface methods run on a WebView bridge thread,
     * so they post their SDK calls here.
     */
    private Handler handler;
    private ImageView iv_splash;
    private ProgressBar pb;
    private LinearLayout ll_loading;
    /**
     * Used twice: as the suffix appended to the user agent, and as the global name under which the
     * page sees the JsInterface object.
     */
    private static final String AN_FAN = "zenvono_sdk";

    /**
     * CALLBACK and MSG are the two keys of every JSON object passed to the page's callback
     * function.
     */
    private final String CALLBACK = "callback";

    private final String MSG = "msg";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮
        setContentView(R.layout.activity_main);
        GAME_URL = getString(R.string.game_url);
        handler = new Handler();
        mWebView = findViewById(R.id.webview);
        // The user agent keeps its default value and gains "; " plus AN_FAN, so the page can tell
        // from the user agent that it runs inside this app.
        String ua = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(ua + "; " + AN_FAN);
        iv_splash = findViewById(R.id.iv_splash);
        pb = findViewById(R.id.progressBar_top);
        ll_loading = findViewById(R.id.ll_loading);

        // When offline, the WebView is never configured, no URL is loaded and the SDK is never
        // initialised. The dialog's only button ends the process.
        if (!isNetworkAvailable(getApplication())) {// 判断网络不可用
            // setCancelable(false) blocks both the back key and outside touches, so the dialog can
            // only close through the button.
            Dialog alertDialog = new AlertDialog.Builder(this).setTitle("警告")
                    .setMessage("网络不可连接,请检查网络后重进游戏!")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).setCancelable(false).create();
            alertDialog.show();
        } else {
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e(TAG, "加载的url----》》" + url);
                    if(URLUtil.isNetworkUrl(url)){
                        view.loadUrl(url);
                    }else{
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }catch (Exception e){
                            // 没有可处理该链接的应用时交给WebView
                        }


                    }

                    return false;

                }

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onPageFinished(WebView view, final String url) {
                    super.onPageFinished(view, url);
                    // The work is posted 200 ms after the page reports finished, and it runs on
                    // the main thread through the handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPageFinished = true;
                            if (isFirst) {
                                isFirst = false;
                                ll_loading.setVisibility(View.GONE);
                                iv_splash.setVisibility(View.GONE);
                            }
                            // Replays a stored login, for example
                            // {"callback":"onLoginSuccess","msg":"{\"openId\":\"a\",\"token\":\"b\"}"}.
                            // msg is a string containing JSON, so the page must parse it a second
                            // time. openId is not cleared here, so each later page finish sends
                            // the same login again.
                            if (!TextUtils.isEmpty(openId)) {
                                try {
                                    JSONObject jo = new JSONObject();
                                    jo.put(CALLBACK, "onLoginSuccess");
                                    JSONObject msg = new JSONObject();
                                    msg.put("openId", openId);
                                    msg.put("token", token);
                                    jo.put(MSG, msg.toString());
                                    LogUtil.e(TAG, "onLoginSuccess");
                                    mWebView.loadUrl("javascript:callback(" + jo.toString() + ")");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }, 200);

                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int progress) {
                    LogUtil.e(TAG, "当前加载进度10:" + progress);
                    // Page load progress, from 0 to 100, drives the top progress bar.
                    pb.setProgress(progress);
                }
            });
            // The bridge is registered before loadUrl, so scripts on the first page can already
            // reach it.
            mWebView.addJavascriptInterface(new JsInterface(), AN_FAN);
            initWebViewSettings();
            mWebView.loadUrl(GAME_URL);

            // Initialisation starts after the page load has begun. Login success is the only
            // result held back until the page is ready; every other callback is sent to whatever
            // page is loaded at that moment.
            ZenvoNoSDK.sdkInit(this, new ZenvoNoSDKListener() {
                @Override
                public void onInitSuccess() {
                    LogUtil.e(TAG, "onInitSuccess");
                    try {
                        LogUtil.e(TAG, getJsCaback("onInitSuccess", ""));
                        // With an empty msg, getJsCaback leaves out the msg key and yields
                        // {"callback":"onInitSuccess"}.
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onInitSuccess", "") + ")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onInitFailure(String errorMsg) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onInitFailure", errorMsg) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoginSuccess(String openId, String token) {
                    try {
                        // If the page is ready, the login is sent now and the flag is consumed.
                        // Otherwise openId and token are kept for onPageFinished to replay.
                        if (isPageFinished) {
                            isPageFinished = false;
                            JSONObject jo = new JSONObject();
                            jo.put(CALLBACK, "onLoginSuccess");
                            JSONObject msg = new JSONObject();
                            msg.put("openId", openId);
                            msg.put("token", token);
                            jo.put(MSG, msg.toString());
                            LogUtil.e(TAG, "onLoginSuccess");
                            mWebView.loadUrl("javascript:callback(" + jo.toString() + ")");

                        } else {
                            // The parameters share their names with the fields, so the fields must
                            // be qualified with MainActivity.this.
                            MainActivity.this.openId = openId;
                            MainActivity.this.token = token;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoginFailure(String errorMsg) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onLoginFailure", errorMsg) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoginCancel() {
                    LogUtil.e(TAG, "onLoginCancel");
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onLoginCancel", "") + ")");
                        // After a cancel, the login UI is opened again whenever the SDK reports no
                        // login, so the player cannot go on without logging in.
                        if (!ZenvoNoSDK.isLogin()) {
                            ZenvoNoSDK.Login(MainActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onChangeUser() {
                    try {
                        // The page is notified only when the SDK reports no login. The page is
                        // always reloaded, and openId is cleared so the reload does not replay the
                        // old account's login.
                        if (!ZenvoNoSDK.isLogin())
                            mWebView.loadUrl("javascript:callback(" + getJsCaback("onChangeUser", "") + ")");
                        mWebView.reload();
                        openId = null;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLogout() {
                    try {
                        // The page is told about the logout, and then the activity is finished and
                        // the process exits.
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onLogout", "") + ")");
                        finish();
                        System.exit(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPreventWallowQuery(String msg) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onPreventWallowQuery", msg) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRealNameRegister(String msg) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onRealNameRegister", msg) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPaySuccess(String sdkOrderId) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onPaySuccess", sdkOrderId) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPayFailure(String sdkOrderId) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onPayFailure", sdkOrderId) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPayCancel() {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onPayCancel", "") + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPayBegin(String sdkOrderId) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onPayBegin", sdkOrderId) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPayUnderway(String sdkOrderId) {
                    try {
                        mWebView.loadUrl("javascript:callback(" + getJsCaback("onPayUnderway", sdkOrderId) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }

    }

    private class JsInterface {
        @JavascriptInterface
        public void login() {
            LogUtil.e(TAG, "Login");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ZenvoNoSDK.Login(MainActivity.this);
                }
            });

        }

        @JavascriptInterface
        public void jsLoadComplete() {

        }

        @JavascriptInterface
        public void pay(final String orderId, final String orderAmount, final String goodsName, final String goodsDesc, final String notifyUrl) {
            LogUtil.e("pay", "orderId:" + orderId + ",orderAmount:" + orderAmount + ",goodsName:" + goodsName + ",goodsDesc:" + goodsDesc + ",notifyUrl:" + notifyUrl);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The amount is parsed as a double and formatted with two decimals, for
                    // example "6" becomes "6.00" and "9.999" becomes "10.00". A null or
                    // non-numeric amount makes parseDouble throw inside this runnable, and nothing
                    // here catches the exception.
                    DecimalFormat df = new DecimalFormat("0.00");
                    double payAmount = Double.parseDouble(orderAmount);
                    OrderInfo info = new OrderInfo(orderId, df.format(payAmount), goodsName, goodsDesc);
                    ZenvoNoSDK.pay(MainActivity.this, info, notifyUrl);
                }
            });

        }

        @JavascriptInterface
        public void changeUser() {
            LogUtil.e("login", "changeUser");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ZenvoNoSDK.changeAccount(MainActivity.this);
                }
            });
        }

        /**
         * roleLevel arrives as a Java int converted from the number the page passes in.
         */
        @JavascriptInterface
        public void setRoleData(final String roleId, final String roleName, final int roleLevel, final String zoneId,
                                final String zoneName) {
            LogUtil.e("setRoleData",
                    "roleId:" + roleId + ",roleName:" + roleName + ",roleLevel:" + roleLevel + ",zoneId:" + zoneId + ",zoneName:" + zoneName);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ZenvoNoSDK.setRoleData(MainActivity.this, roleId, roleName, roleLevel, zoneId, zoneName);
                }
            });
        }

        @JavascriptInterface
        public void roleUpgrade(final int newLevel, final String newLevelStr) {
            LogUtil.e("setRoleData", "newLevel:" + newLevel + ",newLevelStr:" + newLevelStr);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ZenvoNoSDK.roleUpgrade(MainActivity.this, newLevel, newLevelStr);
                }
            });
        }

        /**
         * Dispatches a page request by name to a method of this activity that takes one String
         * parameter.
         */
        @JavascriptInterface
        public void callApp(final String methodName, final String params) {

            LogUtil.e("callApp", "methodName:" + methodName);
            LogUtil.e("callApp", "params:" + params);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("callApp", "methodName:" + "end");
                    try {

                        // getDeclaredMethod looks only at methods declared on the runtime class
                        // itself, not inherited Activity methods. It throws when no method
                        // matches, and the catch below logs and drops that case.
                        Method method = MainActivity.this.getClass().getDeclaredMethod(methodName, String.class);
                        // Only public instance methods are invoked. Among the methods shown,
                        // showShortToast and showToast fit, so callApp("showToast", "hi") shows
                        // "hi" as a long toast.
                        if (method != null && Modifier.isPublic(method.getModifiers())
                                && !Modifier.isStatic(method.getModifiers())) {
                            method.invoke(MainActivity.this, params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }

    /**
     * Must run before loadUrl so that JavaScript, DOM storage and the cache mode apply to the
     * first page.
     */
    private void initWebViewSettings() {
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过Js打开新窗口

        // 缓存
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true); // 开启DOM storage API 功能

        // 用户可以操作文件

        webSetting.setAllowFileAccess(true);
        // 进行适时缩放
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAllowContentAccess(true); // 是否可访问Content Provide的资源，默认值 true

        // 如果连接上网络则不浏览缓存 ，没上网方式加载缓存内容
        if (isNetworkAvailable(this))
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        else
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, an https page may load http subresources.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and later, this turns on remote debugging for every WebView in the
            // process, not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    // webView和sdk通信用
    private String getJsCaback(String callback, String msg) throws JSONException {
        // Builds the object literal that is placed directly inside javascript:callback(...). msg
        // is added only when it is non-null and non-empty, and JSONObject escapes it as a JSON
        // string value.
        JSONObject jo = new JSONObject();
        jo.put(CALLBACK, callback);
        if (!TextUtils.isEmpty(msg))
            jo.put(MSG, msg);
        return jo.toString();
    }

    public boolean isNetworkAvailable(Context con) {
        boolean con_ok = false;
        // Returns true only when a ConnectivityManager exists and its active network reports
        // connected. No service or no active network gives false.
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null && netinfo.isConnected())
                con_ok = true;
        }
        return con_ok;
    }

    /**
     * 显示短时间Toast
     */
    public void showShortToast(String toast) {

        // Public and taking a single String, so the page can reach it through callApp.
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示长时间Toast
     */
    public void showToast(String toast) {

        // Reachable through callApp in the same way as showShortToast.
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // The back key first walks back through the WebView history. At the root it asks the SDK
        // to log out, and the SDK's onLogout callback then finishes the activity and exits the
        // process.
        if (mWebView != null && mWebView.canGoBack())
            mWebView.goBack();
        else {
            // 执行退出游戏动作
            ZenvoNoSDK.Logout(this);
        }

    }

}
