/*
 * Stand-in for a bundle of the Small plug-in framework (see Small): a package with its version,
 * whose patch file lies in the app's private files.
 */
package net.jaltador.small;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class Bundle {
    final String pkg;
    int version;
    private String versionName;

    Bundle(JSONObject entry) throws JSONException {
        pkg = entry.getString("pkg");
        version = entry.getInt("version");
        versionName = entry.getString("versionName");
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("pkg", pkg).put("version", version).put("versionName", versionName);
    }

    public String getVersionName() {
        return versionName;
    }

    public File getPatchFile() {
        File dir = new File(Small.context.getFilesDir(), "patches");
        dir.mkdirs();
        return new File(dir, pkg + ".zip");
    }

    /** Takes this bundle's version from the saved manifest's entry for its package. */
    public void upgrade() throws Exception {
        JSONObject entry = Small.readManifest().get(pkg);
        if (entry != null) {
            version = entry.getInt("version");
            versionName = entry.getString("versionName");
        }
    }
}
