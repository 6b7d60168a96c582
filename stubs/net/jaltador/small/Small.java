/*
 * Stand-in for the Small plug-in framework, which can't load plug-ins in the JVM: the plug-ins'
 * classes are already on the class path. It keeps the bundles that the host manifest lists
 * (assets/bundle.json, or the manifest that updateManifest saved in the app's private files).
 */
package net.jaltador.small;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Small {
    static final String MANIFEST = "bundle.json";

    private static boolean loadFromAssets;
    static Context context;
    private static final List<Bundle> bundles = new ArrayList<>();

    public interface OnCompleteListener {
        void onComplete();
    }

    /** Activity lifecycle callbacks that a plug-in hands to the host activity. */
    public interface ActivityLifecycle {
        void activityOnCreate(android.os.Bundle savedInstanceState);
        void activityOnStart();
        void activityOnResume();
        void activityOnPause();
        void activityOnStop();
        void activityOnDestroy();
        void activityOnRestart();
        void activityOnResult(int requestCode, int resultCode, Intent data);
        void activityOnNewIntent(Intent intent);
    }

    public static void setLoadFromAssets(boolean flag) {
        loadFromAssets = flag;
    }

    public static void preSetUp(Application application) {
        context = application;
        synchronized (bundles) {
            bundles.clear();
            if (!loadFromAssets) return;
            try {
                for (JSONObject entry : readManifest().values()) {
                    bundles.add(new Bundle(entry));
                }
            } catch (Exception e) {
                throw new IllegalStateException("can't read the bundle manifest", e);
            }
        }
    }

    /**
     * In this version, setUp ignores its context and calls the listener at once on the calling
     * thread. Small itself loads its bundles before it reports completion.
     */
    public static void setUp(Context context, OnCompleteListener listener) {
        listener.onComplete();
    }

    public static Bundle getBundle(String pkg) {
        synchronized (bundles) {
            for (Bundle bundle : bundles) {
                if (bundle.pkg.equals(pkg)) return bundle;
            }
        }
        return null;
    }

    public static Map<String, Integer> getBundleVersions() {
        Map<String, Integer> versions = new HashMap<>();
        synchronized (bundles) {
            for (Bundle bundle : bundles) {
                versions.put(bundle.pkg, bundle.version);
            }
        }
        return versions;
    }

    public static boolean updateManifest(JSONObject manifest, boolean force) {
        Map<String, JSONObject> entries = new LinkedHashMap<>();
        try {
            synchronized (bundles) {
                for (Bundle bundle : bundles) {
                    entries.put(bundle.pkg, bundle.toJson());
                }
            }
            byPackage(manifest.getJSONArray("bundles"), entries);
            JSONObject saved = new JSONObject().put("bundles", new JSONArray(entries.values()));
            try (FileOutputStream out = new FileOutputStream(savedManifest())) {
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static File savedManifest() {
        return new File(context.getFilesDir(), MANIFEST);
    }

    /** The manifest's entries by package: the saved one when there is one, else the assets one. */
    static Map<String, JSONObject> readManifest() throws Exception {
        String text;
        if (savedManifest().exists()) {
            text = new String(Files.readAllBytes(savedManifest().toPath()), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = context.getAssets().open(MANIFEST)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return byPackage(new JSONObject(text).getJSONArray("bundles"), new LinkedHashMap<>());
    }

    /** Puts the manifest entries into the map by package, in place of those it holds. */
    private static Map<String, JSONObject> byPackage(JSONArray array, Map<String, JSONObject> entries)
            throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            entries.put(array.getJSONObject(i).getString("pkg"), array.getJSONObject(i));
        }
        return entries;
    }
}
