/*
 * Hosts a web game in a WebView and bridges it to the pay SDK for login, payment and role
 * reporting. onCreate checks connectivity, then starts SDK initialization, configures and loads
 * the game page, and exposes JsInterface to page scripts under the name sdkpay. Login results
 * reach the page through its get_account function. A login can complete before or after a page
 * load, so the SDK callbacks and onPageFinished share isPageFinished and openId, and the openid is
 * delivered by whichever side runs last. Page calls into JsInterface arrive on a background
 * thread, so each SDK action is reposted to the main-thread handler.
 */
package com.syvotor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvotor.app.utils.LogUtil;
import com.zenvono.pay.ZenvoNoSDK;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.inter.ZenvoNoSDKListener;

import java.text.DecimalFormat;

public class GameActivity extends Activity {
    public static final String TAG = "GameActivity";
    /**
     * True until the first page finish. That first finish only hides the loading and error
     * overlays; each later finish starts an SDK login.
     */
    private boolean isFirst = true;
    WebView mWebView;
    private String GAME_URL;
    private String NOTIFY_URL;
    private ProgressBar pb;
    private FrameLayout fl_loading;
    private TextView tv_title;
    /**
     * Created in onCreate only on the connected branch, so it stays null when the no-network
     * dialog is shown; onDestroy checks for that.
     */
    private Handler handler;
    /**
     * Set by each delayed page-finish runnable and cleared when onLoginSuccess uses it to push an
     * openid straight to the page.
     */
    private boolean isPageFinished;
    /**
     * Openid kept when login succeeds before a page finish; the next page-finish runnable delivers
     * it and sets it back to null.
     */
    private String openId;
    private LinearLayout ll_error;

    private final String CALLBACK = "callback";
    private final String MSG = "msg";
    /**
     * Appended to the user agent and also used as the name of the bridge object seen by page
     * scripts.
     */
    private static final String AN_FAN = "sdkpay";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAME_URL = "https://h5.example/tes/login.php?barand=Android&device=MuMu&device_id=203997&game_id=lscq&loc_id=&os_ver=4.4.4&ostype=1a";
        NOTIFY_URL = getString(R.string.notify_url);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        setContentView(R.layout.activity_game);
        pb = findViewById(R.id.progressBar_top);
        fl_loading = findViewById(R.id.fl_loading);
        ll_error = findViewById(R.id.ll_error);
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getApplicationInfo().loadLabel(getPackageManager()));

        // With no connection, only a non-cancelable dialog is shown and the SDK, handler and
        // WebView are never set up; its only button exits the process.
        if (!isNetworkAvailable(getApplication())) {
            Dialog alertDialog = new AlertDialog.Builder(this).
                    setTitle("警告").setMessage("网络不可连接,请检查网络后重进游戏!")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).setCancelable(false)
                    .create();
            alertDialog.show();
        } else {
            initZenvoNoSDK();
            handler = new Handler();
            mWebView = findViewById(R.id.webview);
            String ua = mWebView.getSettings().getUserAgentString();
            // The suffix is added to whatever user agent the WebView reports, giving for example
            // "...Mobile Safari/537.36; sdkpay".
            mWebView.getSettings().setUserAgentString(ua + "; " + AN_FAN);
            initWebViewSettings();
            mWebView.loadUrl(GAME_URL);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // http and https URLs are loaded into this WebView. Any other scheme, such as
                    // tel:, goes to an ACTION_VIEW intent and is consumed with true; if starting
                    // it throws, for example because no app handles the scheme, the error is
                    // ignored and false lets the WebView try the URL itself.
                    if (URLUtil.isNetworkUrl(url)) {

                        view.loadUrl(url);

                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    return false;

                }


                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Work is deferred 200 ms after every page finish and runs on the main thread
                    // through handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPageFinished = true;
                            // After the first finish, later finishes (for example after
                            // onChangeUser reloads) start a new SDK login. Its success then finds
                            // isPageFinished already true and pushes the openid directly.
                            if (isFirst) {
                                isFirst = false;
                                fl_loading.setVisibility(View.GONE);
                                ll_error.setVisibility(View.GONE);
                            } else {
                                LogUtil.e(TAG, "onPageFinished:");
                                ZenvoNoSDK.Login(GameActivity.this);
                            }
                            // An openid saved by onLoginSuccess before the page was ready is
                            // delivered here, then cleared so a later finish does not send it
                            // again.
                            if (!TextUtils.isEmpty(openId)) {
                                LogUtil.e(TAG, "openid:" + openId);
                                // JELLY_BEAN_MR2 is API 18. Up to it, script runs through a
                                // javascript: URL; from API 19 on, it runs through
                                // evaluateJavascript and the result is ignored. The openid sits
                                // between single quotes, so get_account receives it as a string.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) { //Android 4.4 版本以下
                                    mWebView.loadUrl("javascript:get_account('" + openId + "')");
                                } else {
                                    mWebView.evaluateJavascript("javascript:get_account('" + openId + "')", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                        }
                                    });
                                }
                                openId = null;
                            }
                        }
                    },200);

                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int newProgress) {
                    LogUtil.e(TAG, "当前加载进度10:" + newProgress);
                    // newProgress runs from 0 to 100 and drives the top progress bar directly.
                    pb.setProgress(newProgress);
                }

            });
            // Page script reaches this object as window.sdkpay. From API 17 on, only methods
            // annotated with @JavascriptInterface can be called from it.
            mWebView.addJavascriptInterface(new JsInterface(), AN_FAN);
        }


    }

    private void initWebViewSettings() {
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        android.webkit.WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowFileAccess(true); // 允许访问文件
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webSetting.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持内容重新布局
        webSetting.setBuiltInZoomControls(false); // 禁用内置缩放控件
        webSetting.setSupportZoom(false);
        webSetting.setUseWideViewPort(true); // 支持viewport
        webSetting.setSupportMultipleWindows(false);
        webSetting.setGeolocationEnabled(true);
        // onCreate calls this only after its own connectivity check passed, so this check normally
        // picks LOAD_NO_CACHE. LOAD_CACHE_ELSE_NETWORK applies only if the network dropped in
        // between.
        if (isNetworkAvailable(GameActivity.this)) {
            webSetting.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        } else {
            webSetting.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0以上默认禁止了https和http混用，以下方式是开启
            webSetting.setMixedContentMode(android.webkit.WebSettings.LOAD_NORMAL);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    //检测是否有可用网络
    public boolean isNetworkAvailable(Context context) {
        // Returns true only when an active network exists and reports itself connected. A missing
        // ConnectivityManager or no active network gives false.
        boolean available = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {

            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null && netinfo.isConnected()) {
                available = true;
            }
        }

        return available;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Blanks the page and clears history before the view is detached from its parent and
            // destroyed. The handler's pending page-finish and bridge runnables are then dropped,
            // so none of them touches the destroyed WebView.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();

            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Ends the whole process, not just this activity.
        System.exit(0);
    }


    @Override
    public void onBackPressed() {
        // Back does not close the activity directly. It asks the SDK to log out, and the onLogout
        // callback then finishes the activity.
        ZenvoNoSDK.Logout(this);
    }

    /**
     * 初始化安锋平台
     * 1.Application中初始化 -- ZenvoNoSDK.init(this);
     * 2.sdkInit,onInitSuccess是其他操作的前提条件
     * 3.登录在onInitSuccess成功之后调用AnFengSDK.Login(GameActivity.this);
     */

    private void initZenvoNoSDK() {
        // The listener is the only path from the SDK into this activity. Init success starts
        // login, login success hands the openid to the page, cancel retries login, a user change
        // reloads the page and logout finishes the activity; the pay, anti-addiction and real-name
        // callbacks do nothing here.
        ZenvoNoSDK.sdkInit(GameActivity.this, new ZenvoNoSDKListener() {

            @Override
            public void onInitFailure(String msg) {
                Log.e(TAG, "onInitFailure：" + msg);
            }

            @Override
            public void onInitSuccess() {
                Log.e(TAG, "onInitSuccess");
                //登录需要在回调成功之后进行
                ZenvoNoSDK.Login(GameActivity.this);
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onLoginSuccess(String openid, String token) {
                // isPageFinished being true means a page finish has run and has not yet been used,
                // so the openid is delivered now and the flag cleared; the next success then waits
                // for the next finish. For example, if login completes at 1 s and the page
                // finishes at 3 s, the openid is stored and delivered 200 ms after the finish.
                if (isPageFinished) {
                    isPageFinished = false;
                    LogUtil.e(TAG, "openid:" + openid);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) { //Android 4.4 版本以下
                        mWebView.loadUrl("javascript:get_account('" + openid + "')");
                    } else {
                        mWebView.evaluateJavascript("javascript:get_account('" + openid + "')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });
                    }
                } else {
                    // 页面未加载完成时先保存，待onPageFinished后再传给页面
                    GameActivity.this.openId = openid;
                }
            }

            @Override
            public void onLoginFailure(String msg) {
            }

            @Override
            public void onLoginCancel() {
                // Cancelling login reopens the login flow at once.
                ZenvoNoSDK.Login(GameActivity.this);
            }

            @Override
            public void onChangeUser() {
                // Reloading fires onPageFinished again. Because isFirst is false by then, that
                // finish starts a new SDK login for the switched account.
                mWebView.reload();
            }

            @Override
            public void onLogout() {
                // Finishing leads to onDestroy, which tears down the WebView and exits the
                // process.
                GameActivity.this.finish();
            }

            @Override
            public void onPreventWallowQuery(String info) {

            }

            @Override
            public void onPaySuccess(String suborderID) {

            }

            @Override
            public void onPayFailure(String suborderID) {

            }

            @Override
            public void onPayCancel() {

            }

            @Override
            public void onPayBegin(String suborderID) {
            }

            @Override
            public void onRealNameRegister(String info) {

            }

            @Override
            public void onPayUnderway(String orderID) {

            }
        });
    }


    /**
     * Each method is invoked from page script on a background thread, so any SDK call is posted to
     * handler to run on the main thread.
     */
    private class JsInterface{

        @JavascriptInterface
        public void login() {
            LogUtil.e(TAG, "Login");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ZenvoNoSDK.Login(GameActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void charge(final int orderAmount, final String goodsNme,final String goodsDesc) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // orderAmount is an int shown with two decimals, for example 6 becomes "6.00".
                    // The serial number is the current time in milliseconds, and the SDK is told
                    // to notify the URL taken from resources.
                    DecimalFormat df = new DecimalFormat("0.00");//格式化小数，不足的补0
                    String productprice = df.format(orderAmount);//返回的是String类型的
                    String serialNo = String.valueOf(System.currentTimeMillis());
                    OrderInfo orderInfo = new OrderInfo(serialNo, productprice, goodsNme, goodsDesc);
                    ZenvoNoSDK.pay(GameActivity.this, orderInfo, NOTIFY_URL);
                }
            });
        }

        @JavascriptInterface
        public void pay(String orderId ,String orderAmount ,String goodsName ,String goodsDesc){
            LogUtil.e("pay", "orderId:"+orderId+",orderAmount:"+orderAmount+",goodsName:"+goodsName+",goodsDesc:"+goodsDesc);
        }

        /**
         * num is passed as the zone id and is also embedded in the zone name, for example num "3"
         * gives 双线3区.
         */
        @JavascriptInterface
        public void actorinfo(final String num, final int level, final String actorid, final String actorname){
           handler.post(new Runnable() {
               @Override
               public void run() {
                   // 上报角色信息：角色id、角色名、等级、区服号及区服名
                   ZenvoNoSDK.setRoleData(GameActivity.this, actorid, actorname, level, num, "双线" + num + "区");
               }
           });
        }
    }
}
