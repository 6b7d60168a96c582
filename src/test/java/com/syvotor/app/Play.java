/*
 * Runs one of the app's two activities inside Robolectric from the command line, with a person
 * acting as the game page through standard input. main passes the arguments through a system
 * property and runs play as a JUnit test. play starts the update server, applies the options,
 * builds the activity, then loops: settle, finish any new page load, print what changed, destroy a
 * finishing activity, and read one command. The loop ends when the app calls System.exit or input
 * ends. report keeps counters so that each load, log, toast, dialog and intent is printed once.
 */
package com.syvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.Reflect;

import net.jaltador.small.UpdateServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command: runs the app under Robolectric, its host here, and plays the game page's part.
 * Arguments: [MainActivity|GameActivity] [--offline] [--offer PKG VERSION PATCH.zip]...
 * Standard input: one bridge call a line (its method name and arguments, the last one taking the
 * rest of the line), "back" for the back key, "link URL" for a link that the page follows, or
 * "click TEXT" for the button of the latest dialog that shows that text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GamePage.class)
public class Play {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * How many entries of each recorded list have already been printed; report continues from
     * these.
     */
    private int loadsShown, logsShown, toastsShown, dialogsShown;
    private boolean finishShown;

    public static void main(String[] arguments) {
        // Robolectric loads this class anew in its sandbox: the arguments go there as a property.
        System.setProperty("play.args", String.join("\n", arguments));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Play.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The process exit status is 0 only when play passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Split on the same newline that main joined with, so an argument may contain spaces.
        String[] args = System.getProperty("play.args", "").split("\n");
        List<String> options = Arrays.asList(args);
        GamePage.newProcess();
        UpdateServer server = GamePage.startServer();
        // The bound leaves room for the three values after --offer, so a trailing incomplete
        // --offer is ignored. With [--offer, p, 2, f.zip], i = 0 passes because 3 < 4.
        for (int i = 0; i + 3 < args.length; i++) {
            if (args[i].equals("--offer")) {
                server.offer(args[i + 1], Integer.parseInt(args[i + 2]), new File(args[i + 3]));
            }
        }
        // Applied before the activity is built, so its start-up network check sees it.
        if (options.contains("--offline")) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        GamePage.withDialer();
        // MainActivity is used unless "GameActivity" appears anywhere among the arguments.
        boolean game = options.contains("GameActivity");
        GamePage.trapExit();
        try {
            Class<? extends Activity> type = game ? GameActivity.class : MainActivity.class;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            activity = controller.get();
            WebView webView = activity.findViewById(R.id.webview);
            // May be null; the loop and step check for that before using it.
            Object bridge = ((GamePage) Shadow.extract(webView)).getJavascriptInterface(game ? "sdkpay" : "zenvono_sdk");
            int finished = 0;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line = "";
            // line starts non-null so the loop runs once and shows start-up before reading input.
            while (GamePage.exitStatus == null && line != null) {
                GamePage.settle();
                // Finishes each new page load once, reloads included: with pageLoads at 1 and
                // finished at 0, it finishes and sets finished to 1. Without a bridge, pages are
                // never finished.
                if (bridge != null && finished < GamePage.pageLoads && GamePage.exitStatus == null) {
                    finished = GamePage.pageLoads;
                    GamePage.finish(webView);
                }
                report();
                // Destroys a finishing activity. continue goes back to the top so settle and
                // report run, and a trapped exit ends the loop before more input is read.
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        controller.pause().stop().destroy();
                    } catch (GamePage.Exit exit) {
                        // the app ended the process while being destroyed
                    }
                    continue;
                }
                // readLine blocks for the next command. End of input ends the loop, and blank
                // lines are skipped.
                if (GamePage.exitStatus == null && (line = in.readLine()) != null && !line.isBlank()) {
                    System.out.println("> " + line.trim());
                    step(line.trim(), webView, bridge);
                }
            }
            report();
            if (GamePage.exitStatus != null) {
                System.out.println("the app ended the process: System.exit(" + GamePage.exitStatus + ")");
            }
        } catch (RuntimeException crash) {
            System.out.println("the app crashed: " + crash);
        } finally {
            GamePage.releaseExit();
            server.stop();
        }
    }

    private void step(String line, WebView webView, Object bridge) throws Exception {
        String name = line.split("\\s+")[0];
        if (name.equals("back")) {
            activity.onBackPressed();
        } else if (name.equals("click")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Without a dialog the list is empty, and the "no dialog" message follows; the text
            // after "click" must match exactly, once trimmed.
            for (TextView view : dialog == null ? new ArrayList<TextView>() : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                if (view.getText().toString().equals(line.substring(5).trim())) {
                    view.performClick();
                    return;
                }
            }
            System.out.println("no dialog shows " + line.substring(5).trim());
        } else if (name.equals("link")) {
            String url = line.substring(4).trim();
            boolean taken = ((GamePage) Shadow.extract(webView)).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            System.out.println(taken ? "the app opened the link" : "the link stays with the WebView");
        } else if (bridge == null || !GamePage.call(bridge, line)) {
            System.out.println("the page has no bridge call " + name);
        }
    }

    /** Prints what the app did since the last report. */
    private void report() {
        for (; loadsShown < GamePage.loads.size(); loadsShown++) {
            System.out.println("page: " + GamePage.loads.get(loadsShown));
        }
        // Only log lines under the SDK's tag are printed.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZenvoNoPaySDK");
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("sdk got " + logs.get(logsShown).msg);
        }
        List<Toast> toasts = shadowOf((android.app.Application) app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast text is read from its shadow by reflection.
            System.out.println("toast: " + Reflect.getFieldValue(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            List<String> texts = new ArrayList<>();
            Dialog dialog = dialogs.get(dialogsShown);
            for (TextView view : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                texts.add(view.getText().toString());
            }
            // Dialogs that were shown and have since closed are still reported, marked as closed.
            System.out.println("dialog" + (dialog.isShowing() ? ": " : " (closed): ") + String.join(" | ", texts));
        }
        // Drains every activity start recorded since the last report.
        for (Intent intent; (intent = shadowOf((android.app.Application) app).getNextStartedActivity()) != null; ) {
            System.out.println("intent started: " + intent.getAction() + " " + intent.getDataString());
        }
        if (activity.isFinishing() && !finishShown) {
            finishShown = true;
            System.out.println("the activity finished");
        }
    }

    /** The visible texts in the view and its children, buttons included. */
    private static List<TextView> texts(View view, List<TextView> texts) {
        // Depth-first. Visibility is checked only on each TextView, so the children of hidden
        // groups are still walked; empty texts are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
