/*
 * Robolectric tests of the game's hot update. In each test, the server offers a patch for the H5
 * bundle, and then the test either starts MainActivity or calls sdkInit. GamePage.settle then runs
 * the pending work before the test checks the results. The checks cover the progress dialog, the
 * installed patch file, the bundle's version and version name, the toast, and that the game page
 * still got the init-success callback. setUp gives every test a fresh process state and a server
 * from GamePage, and tearDown stops whichever server the field holds at the end.
 */
package com.syvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvono.pay.CornerView;
import com.zenvono.pay.Reflect;
import com.zenvono.pay.ZenvoNoSDK;
import com.zenvono.pay.inter.ZenvoNoSDKListener;

import net.jaltador.small.Small;
import net.jaltador.small.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GamePage.class)
public class UpgradeTest {
    /**
     * H5 is the package of the bundle being updated. INIT is the script the game page must load
     * once init succeeds, found through GamePage.loads.
     */
    private static final String H5 = "com.zenvono.pay.h5";
    private static final String INIT = "javascript:callback({\"callback\":\"onInitSuccess\"})";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * This field is reassigned when a test swaps servers, so that tearDown stops the server that
     * is current.
     */
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        GamePage.newProcess();
        server = GamePage.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a patch zip in the rule's temporary folder. config.ini names the given package, and
     * index.html is 20000 zero bytes, so the download has real size. Tests pass the bundle's own
     * package, zenvonoH5, or another one to see the patch refused.
     */
    private File patch(String pkg) throws Exception {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/config.ini"));
            out.write(("pkg = " + pkg + "\nname=game\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/index.html"));
            out.write(new byte[20000]);
        }
        return zip;
    }

    /**
     * newProcess runs before every launch, so a second launch in one test starts over like a
     * restart. The first test expects the earlier install to be remembered across it.
     */
    private void startGame() {
        GamePage.newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        GamePage.settle();
    }

    /**
     * Depth-first search that checks the root itself first and returns the first view of the type,
     * or null when there is none. For example, a CornerView holding a layout with an ImageView
     * gives that ImageView.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void anOfferedPatchIsDownloadedAndInstalledOnce() throws Exception {
        // Version 105 is offered against a bundle that starts at 104, as the third test's
        // assertions show.
        server.offer(H5, 105, patch("zenvonoH5"));
        startGame();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CornerView card = find(dialog.getWindow().getDecorView(), CornerView.class);
        assertTrue(find(card, ImageView.class).getDrawable() != null);
        // The progress text must end in a whole percentage, for example ":100%".
        assertTrue(find(card, TextView.class).getText().toString().matches("游戏更新中,请稍后:\\d+%"));
        // The dialog was shown during the update and is dismissed once the update is done.
        assertFalse(dialog.isShowing());
        File installed = Small.getBundle(H5).getPatchFile();
        assertTrue(installed.length() > 0);
        assertEquals(Integer.valueOf(105), Small.getBundleVersions().get(H5));
        // The name comes from the server's manifest, which joins the digits of 105 with dots to
        // give "1.0.5".
        assertEquals("1.0.5", Small.getBundle(H5).getVersionName());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertTrue(GamePage.loads.contains(INIT));

        // After the patch file is deleted, a relaunch that downloaded 105 again would recreate it.
        // Its absence proves that the remembered version 105 stops the download.
        assertTrue(installed.delete());
        startGame();
        assertFalse("the same version again downloads nothing", installed.exists());
        assertTrue(GamePage.loads.contains(INIT));
    }

    @Test
    public void restartAfterAnUpdateSetsAnAlarmForTheLaunchIntent() throws Exception {
        server.offer(H5, 105, patch("zenvonoH5"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener returns null for every call. That is enough here, since the test looks only
        // at the toast and the alarm.
        ZenvoNoSDKListener listener = (ZenvoNoSDKListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZenvoNoSDKListener.class}, (proxy, method, args) -> null);
        ZenvoNoSDK.sdkInit(activity, true, listener);
        GamePage.settle();
        assertEquals("游戏重启中,请稍后", ShadowToast.getTextOfLatestToast());
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's PendingIntent must carry the app's launch component, which is what brings
        // the game back up after the update.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertNull("restarts instead of going on", Reflect.getStaticFieldValue(ZenvoNoSDK.class, "sProxyInstance"));
    }

    @Test
    public void theGameStartsWithoutAnUpdateItMayNotTake() throws Exception {
        // The patch's config.ini names otherH5, not the bundle's package.
        server.offer(H5, 105, patch("otherH5"));
        startGame();
        assertFalse(Small.getBundle(H5).getPatchFile().exists());
        // The patches folder must be empty, so not even a downloaded but refused file is kept.
        assertEquals(0, Small.getBundle(H5).getPatchFile().getParentFile().list().length);
        assertEquals(Integer.valueOf(104), Small.getBundleVersions().get(H5));
        assertTrue(GamePage.loads.contains(INIT));

        server.stop();
        // This server checks request signs against "another key". The https.proxyPort property
        // points the JVM's HTTPS at this server's tunnelling proxy, and the game must still start
        // on 104.
        server = new UpdateServer("another key");
        server.offer(H5, 106, patch("zenvonoH5"));
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        startGame();
        assertEquals(Integer.valueOf(104), Small.getBundleVersions().get(H5));
        assertTrue(GamePage.loads.contains(INIT));

        // With no server at all the update request fails, and the game must still start on 104 and
        // get the init callback.
        server.stop();
        startGame();
        assertEquals(Integer.valueOf(104), Small.getBundleVersions().get(H5));
        assertTrue(GamePage.loads.contains(INIT));
    }
}
