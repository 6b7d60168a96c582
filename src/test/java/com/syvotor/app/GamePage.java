package com.syvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zenvono.pay.Reflect;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvoNoSDK;

import net.jaltador.small.UpdateServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game page's side for the start command (Play) and the tests: a WebView shadow that
 * records each URL and script the app loads, page loads finished as a browser finishes them, the
 * update server behind the JVM's HTTPS proxy, the app's own threads waited for, System.exit trapped.
 */
@Implements(WebView.class)
public class GamePage extends ShadowWebView {
    /** Every URL, javascript: and script that the app loaded or evaluated, in order. */
    public static final List<String> loads = new ArrayList<>();
    /** The status that the app gave System.exit, null while it has not called it. */
    public static Integer exitStatus;
    /** Page loads (not javascript:) started, reloads included. */
    static int pageLoads;

    /**
     * URL of the latest page load, which finish passes to onPageFinished; javascript: loads leave
     * it unchanged.
     */
    private String pageUrl;

    @Implementation
    protected void loadUrl(String url) {
        loads.add(url);
        if (!url.startsWith("javascript:")) {
            pageUrl = url;
            pageLoads++;
            // Pushed to history so goBack sees each page the app opened.
            pushEntryToHistory(url);
        }
        super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        loads.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void reload() {
        // Recorded as "reload" so tests can tell it apart from a URL load.
        loads.add("reload");
        pageLoads++;
        super.reload();
    }

    /** Clears what a new process would not have: the static state of the app, the SDK and the page. */
    public static void newProcess() {
        // Without this a test would start with the SDK instance, debug mode and paid flag that a
        // previous test left behind.
        Reflect.setStaticFieldValue(ZenvoNoSDK.class, "sProxyInstance", null);
        Reflect.setStaticFieldValue(ZenvoNoSDK.class, "isDebugMode", false);
        Reflect.setStaticFieldValue(ZenvoNoPaySDK.class, "instance", null);
        ZenvoNoPaySDK.setPaid(false);
        loads.clear();
        exitStatus = null;
        pageLoads = 0;
    }

    /** Starts the update server with the manifest's app key and points the JVM's HTTPS at it. */
    public static UpdateServer startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String appKey = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("AF_APPKEY");
        UpdateServer server = new UpdateServer(appKey);
        // Only the https properties are set, so plain HTTP requests do not go through the local
        // server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Gives the device a dialer for tel: links; for other schemes no app is there. */
    public static void withDialer() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        IntentFilter tel = new IntentFilter(Intent.ACTION_VIEW);
        tel.addCategory(Intent.CATEGORY_DEFAULT);
        tel.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, tel);
        // With this check on, an intent that no activity resolves is not recorded as started, as
        // on a device.
        shadowOf((Application) app).checkActivities(true);
    }

    /**
     * Calls a bridge method as the page's script does: its name, then its arguments as text, the
     * last one taking the rest of the line; then settles. False when the bridge has no such method.
     */
    public static boolean call(Object bridge, String line) throws Exception {
        String name = line.split("\\s+")[0];
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                Class<?>[] types = method.getParameterTypes();
                // One more piece than there are parameters puts the rest of the line in the last
                // one: "setRoleData r1 hero 12 z3 zone three" gives r1, hero, 12, z3, "zone
                // three".
                String[] words = line.split("\\s+", types.length + 1);
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Missing arguments become empty text; for an int parameter parseInt then
                    // throws.
                    String word = i + 1 < words.length ? words[i + 1] : "";
                    // Only int parameters are parsed; every other parameter gets the word as a
                    // String.
                    values[i] = types[i] == int.class ? (Object) Integer.parseInt(word) : word;
                }
                method.setAccessible(true);
                method.invoke(bridge, values);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Finishes the page's current load as a browser does: progress 100, then onPageFinished. */
    public static void finish(WebView view) {
        GamePage page = Shadow.extract(view);
        page.getWebChromeClient().onProgressChanged(view, 100);
        page.getWebViewClient().onPageFinished(view, page.pageUrl);
        settle();
    }

    /** Runs the main looper until the app's own threads have ended and no task is left, or it exits. */
    public static void settle() {
        try {
            // At most 800 rounds with 25 ms sleeps, about 20 seconds, before an AssertionError.
            for (int i = 0; i < 800; i++) {
                // Read before the tasks run, because a task may start a thread; the check is
                // repeated afterwards before returning.
                boolean running = appThreadRunning();
                shadowOf(Looper.getMainLooper()).runToEndOfTasks();
                if (running) Thread.sleep(25);
                else if (!appThreadRunning() && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) return;
            }
        } catch (Exit | InterruptedException e) {
            // An Exit means the app ended the process, so nothing more is waited for.
            return;
        }
        throw new AssertionError("the app's threads did not end");
    }

    private static boolean appThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Java names unnamed threads "Thread-N"; that prefix is how the app's own threads are
            // told apart here.
            if (thread.isAlive() && thread.getName().startsWith("Thread-")) return true;
        }
        return false;
    }

    /** What System.exit throws while trapped. */
    public static class Exit extends SecurityException {
        Exit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /** Turns System.exit into an Exit, its status kept in exitStatus, until releaseExit. */
    @SuppressWarnings("removal")
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Recorded before throwing, so the status is known even where the Exit is caught
                // further up.
                exitStatus = status;
                throw new Exit(status);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void releaseExit() {
        // Must follow every trapExit, or later code in this JVM could never exit.
        System.setSecurityManager(null);
    }
}
