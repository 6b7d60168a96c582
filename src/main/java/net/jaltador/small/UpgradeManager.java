/*
 * Checks a remote endpoint for bundle updates, downloads the listed patch archives, checks and
 * applies them, and can then restart the app. checkUpdate starts the flow: requestUpgradeInfo
 * posts a signed form request on a background thread and hands the parsed UpgradeInfo, or null on
 * any failure, to CheckHandler. The callback decides which entries to enable and then calls
 * downloadUpdates, whose thread streams each patch to a .tmp file and reports progress and the
 * final result through UpdateHandler. The request parameters come from values read from the APK's
 * ZIP comment, with manifest meta-data as the fallback, and are signed with SHA-1. Both handlers
 * use the no-argument Handler constructor, so checkUpdate must run on a thread with a Looper, and
 * their callbacks run on that thread.
 */
package net.jaltador.small;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoSDK;
import com.zenvono.pay.CornerView;
import com.zenvono.pay.utils.SmallLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {
    /**
     * Set just before downloading starts and dismissed and cleared in the result callback;
     * UpdateHandler only touches the progress views while this dialog is non-null and showing.
     */
    private AlertDialog progressDialog;

    public interface FinishListener {
        void onFinish();
    }

    /**
     * Picks the test or production endpoint from ZenvoNoSDK.isDebugMode(); httpPost calls it on
     * each request, so a debug-mode change takes effect on the next check.
     */
    private String getUpdateUrl(){
        String url="";
        if(ZenvoNoSDK.isDebugMode()){
          url="https://test.api-server.example/api/app/hotupdate";
        }else{
          url="https://api-server.example/api/app/hotupdate";
        }
        return  url;
    }

    /**
     * Both handlers are replaced on each request or download; updateHandler must already exist
     * when the success path schedules the restart, which holds because downloadUpdates created it.
     */
    private CheckHandler checkHandler;
    private UpdateHandler updateHandler;

    /**
     * These three fields start as null and are filled by parseComment or loadMetaData during
     * buildParams; appKey is only used inside the signature.
     */
    private Context context;
    private String productId;//产品id
    private String appKey;//加密参数
    private String channelId;//渠道id

    public UpgradeManager(Context context) {
        this.context = context;
    }

    /**
     * 执行检测更新
     */
    public void checkUpdate(final FinishListener listener) {
        // listener.onFinish runs when nothing needs updating, when the request fails, or after a
        // download finishes; after a successful update with isRestartApp set it is not called, and
        // the process is killed about 3 s later.
        SmallLog.e("UpgradeManager","检查更新");
        requestUpgradeInfo(new UpgradeInfoCallback() {
            @Override
            public void onUpgradeInfo(UpgradeInfo info) {
                SmallLog.e("UpgradeManager","更新内容:"+info);
                // Bundles missing from this map fall back to 104 below, the same fallback that
                // getSdkVersion uses.
                Map<String, Integer> versions = Small.getBundleVersions();
                SmallLog.e("UpgradeManager","versions:本地"+versions.toString());
                boolean isNeedUpdate = false;
                if (info != null) {
                    // An entry stays enabled only if its remote version is above 104 and differs
                    // from the local one. For example, local 105 and remote 106 stays enabled; a
                    // missing local version becomes 104, so remote 104 fails the first test and is
                    // disabled; remote 103 is disabled even if local is 101.
                    for (UpdateInfo update : info.updates) {
                        Integer version = versions.get(update.packageName);
                        if (version==null){
                            version=104;
                        }
                        SmallLog.e("UpgradeManager","version:"+version);
                        if (104<update.version) {
                            if (version != null && version != update.version) {
                                isNeedUpdate = true;
                                continue;
                            }
                        }

                        // Disabled entries are skipped by downloadUpdates, so only entries that
                        // passed both tests get downloaded.
                        update.enable = false;
                    }
                }

                SmallLog.e("UpgradeManager","isNeedUpdate:"+isNeedUpdate);

                // A null info, which stands for no network, a bad response or an exception, also
                // lands here, so the game continues without a dialog.
                if (!isNeedUpdate) {
                    listener.onFinish();
                    return;
                }
                // The dialog is created on this thread before the download thread starts, so the
                // progress views exist before the first progress message. It is null if the logo
                // asset can't be opened, and then progress messages are ignored.
                progressDialog=createProgressDialog();
                downloadUpdates(info, new ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if(progressDialog!=null){
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }
                        progressDialog=null;
                        String result = success ? "更新成功" : "更新失败";
                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();

                        // A restart is scheduled only when the update succeeded and isRestartApp
                        // is set; message 10 reaches UpdateHandler after 3000 ms and calls
                        // restartApp.
                        if(success&&ZenvoNoSDK.isRestartApp){//更新成功才重启
                            Toast.makeText(context, "游戏重启中,请稍后", Toast.LENGTH_SHORT).show();
                            updateHandler.sendEmptyMessageDelayed(10,3000);
                        }else{
                            listener.onFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Each path in the worker thread posts one what=1 message to checkHandler, carrying the parsed
     * info on success and null otherwise, so the callback runs on the caller's looper thread in
     * every shown case.
     */
    private void requestUpgradeInfo(final UpgradeInfoCallback callback) {
        checkHandler = new CheckHandler(callback);
        new Thread() {
            @Override
            public void run() {
                // 没有网络直接回调,进入游戏
                if(!isNetworkConnected(context)){
                    //默认进入游戏
                    Message.obtain(checkHandler, 1, null).sendToTarget();
                    return;
                }

                try {
                    //http连接
                    String response = httpPost(getUpdateUrl());
                    if (response == null) {
                        //默认进入游戏
                        Message.obtain(checkHandler, 1, null).sendToTarget();
                        return;
                    }
                    // Expected shape:
                    // {"code":1,"data":{"manifest":{...},"updates":[{"pkg":..,"version":..,"url":..}]}};
                    // "manifest" may be absent, but a missing "updates" array or entry field
                    // throws and is reported as null info.
                    JSONObject result = new JSONObject(response);
                    if (result.getInt("code") != 1) {
                        //默认进入游戏
                        Message.obtain(checkHandler, 1, null).sendToTarget();
                        return;
                    }

                    JSONObject data = result.getJSONObject("data");

                    /* HOST Manifest */
                    JSONObject manifest = null;
                    if (data.has("manifest")) {
                        manifest = data.getJSONObject("manifest");
                    }

                    /* Updates */
                    JSONArray array = data.getJSONArray("updates");
                    int count = array.length();
                    // The list keeps the server's order, which is also the order in which the
                    // patches are downloaded and applied.
                    List<UpgradeManager.UpdateInfo> updates = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        UpgradeManager.UpdateInfo update = new UpgradeManager.UpdateInfo();
                        update.packageName = obj.getString("pkg");
                        update.version = obj.getInt("version");
                        update.downloadUrl = obj.getString("url");
                        updates.add(update);
                    }

                    UpgradeManager.UpgradeInfo info = new UpgradeManager.UpgradeInfo();
                    info.manifest = manifest;
                    info.updates = updates;
                    Message.obtain(checkHandler, 1, info).sendToTarget();
                } catch (Exception e) {
                    SmallLog.e("UpgradeManager",e.toString());

                    e.printStackTrace();
                    //默认进入游戏
                    Message.obtain(checkHandler, 1, null).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * The host manifest is updated before any patch, and its failure ends the run before any
     * download. Later, an exception stops the loop and reports false, while patches already
     * applied by earlier iterations stay in place.
     */
    private void downloadUpdates(final UpgradeManager.UpgradeInfo info,
                                 final ResultCallback callback) {
        updateHandler = new UpdateHandler(callback);
        new Thread() {
            @Override
            public void run() {
                File tempFile = null;
                try {
                    /* Update host manifest */
                    if (info.manifest != null) {
                        boolean success = Small.updateManifest(info.manifest, false);
                        if (!success) {
                            Message.obtain(updateHandler, 1, false).sendToTarget();
                            return;
                        }
                    }

                    /* Update patches */
                    for (UpdateInfo update : info.updates) {
                        if (!update.enable) continue;

                        Bundle bundle = Small.getBundle(update.packageName);
                        File destFile = bundle.getPatchFile();
                        // The download goes to a sibling ".tmp" file and only replaces destFile
                        // after the archive has passed the package check, so a partial or rejected
                        // download never sits at the patch path.
                        tempFile = new File(destFile + ".tmp");

                        /* -- download --*/
                        URL url = new URL(update.downloadUrl);
                        // 补丁只经HTTPS下载
                        if (!"https".equals(url.getProtocol())) throw new IOException("not https: " + url);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        InputStream ins = conn.getInputStream();
                        // getContentLength returns -1 when the server sends no length, in which
                        // case no progress messages are sent for this file.
                        long size = conn.getContentLength();
                        OutputStream outs = new java.io.FileOutputStream(tempFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int r;
                            long download = 0;
                            int lastProgress = 0;
                            while ((r = ins.read(buffer)) != -1) {
                                outs.write(buffer, 0, r);
                                download += r;

                                // Percent is integer division, for example 1024 of 2048 bytes
                                // gives 50. A message goes out only when the percent changes, so
                                // at most about 100 per file, and download <= size keeps it from
                                // passing 100 if the server sends more than announced.
                                if (size > 0 && download <= size) {
                                    int progress = (int) (100 * download / size);
                                    if (progress == lastProgress) continue;

                                    lastProgress = progress;
                                    Message.obtain(updateHandler, 2, progress).sendToTarget();
                                }
                            }
                            outs.flush();
                        } finally {
                            outs.close();
                            ins.close();
                            conn.disconnect();
                        }

                        // An archive without the expected pkg value in assets/config.ini is
                        // deleted and skipped without marking the run as failed; an archive that
                        // isn't a valid ZIP throws from readManifest and fails the run.
                        if(!isZenvonoH5Package(tempFile)){
                            tempFile.delete();
                            continue;
                        }

                            /* -- upgrade bundle patch -- */
                        bundle.upgrade();

                        /* -- rename temp file -- */
                        if (destFile.exists()) destFile.delete();
                        // The rename happens after bundle.upgrade() has run, with the downloaded
                        // data still at the .tmp path during that call.
                        tempFile.renameTo(destFile);
                    }

                    // Success is reported once the loop ends, even if every entry was disabled or
                    // rejected by the package check.
                    Message.obtain(updateHandler, 1, true).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (tempFile != null) tempFile.delete();

                    Message.obtain(updateHandler, 1, false).sendToTarget();
                }
            }
        }.start();
    }

    // 验证是不是anfengH5包
    private  boolean isZenvonoH5Package(File patch) throws Exception {
        // Returns true only when config.ini yields a pkg entry equal to the expected literal,
        // compared case-sensitively; an archive without the entry gives an empty map and false.
        HashMap<String, String> manifest = readManifest(patch);
        String pkg=manifest.get("pkg");
        if(pkg==null||!pkg.equals("zenvonoH5")){
            return false;
        }
        return true;
    }

    //读取config.ini文件
    private HashMap<String, String> readManifest(File patch) throws Exception {
        // Entries are found by walking a ZipInputStream, but the matching entry's text is read
        // through ZipFile.getInputStream. A file that isn't a ZIP makes the ZipFile constructor
        // throw before the loop.
        HashMap<String, String> map = new HashMap<>();
        ZipFile zipFile = new ZipFile(patch);
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(patch));
        ZipInputStream zipInputStream = new ZipInputStream(is);
        //列出所有entry
        ZipEntry entry = null;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            if (!entry.isDirectory() && entry.getName().equals("assets/config.ini")) {
                //读取数据
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(
                                zipFile.getInputStream(entry)));
                String str="";
                while ((str=bufferedReader.readLine())!=null){
                    Log.e("UpgradeManager",str);
                    // Only lines that split into exactly two parts are kept: "pkg = abc" gives key
                    // "pkg" and value "abc", "a=b=c" is dropped, and "x=" is dropped because split
                    // removes the trailing empty string. With duplicate keys the last line wins.
                    String[] split = str.split("=");
                    if(split.length==2){
                        map.put(split[0].trim(),split[1].trim());
                    }
                }
            }

            zipInputStream.closeEntry();
        }
        zipInputStream.close();
        zipFile.close();
        return map;
    }

    /**
     * 重启游戏
     */
    public void restartApp() {
        // Schedules the app's launch intent through AlarmManager about 1 s ahead as a one-shot
        // PendingIntent, then kills the current process, so nothing after this call runs.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(
                context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                restartIntent); // 1秒钟后通过restartIntent重启应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Result path for requestUpgradeInfo; the argument is null whenever the check failed or was
     * skipped.
     */
    private interface UpgradeInfoCallback {
        void onUpgradeInfo(UpgradeManager.UpgradeInfo info);
    }

    private interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Static handler holding only the callback; it handles what=1 alone and passes msg.obj through
     * unchanged, null included.
     */
    private static class CheckHandler extends Handler {
        private UpgradeManager.UpgradeInfoCallback callback;

        public CheckHandler(UpgradeManager.UpgradeInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    callback.onUpgradeInfo((UpgradeManager.UpgradeInfo) msg.obj);
                    break;
            }
        }
    }

    /**
     * Per-bundle entry parsed from the "updates" array; enable starts true and checkUpdate clears
     * it for entries that don't need downloading.
     */
    private static class UpdateInfo {
        /** Target bundle package name to upgrade */
        public String packageName;

        /** Target version for upgrade */
        public int version;

        /** Url for download upgrade patch files */
        public String downloadUrl;

        /** Whether need upgrade */
        public boolean enable = true;

        @Override
        public String toString() {
            return "UpdateInfo{" +
                    "packageName='" + packageName + '\'' +
                    ", version=" + version +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", enable=" + enable +
                    '}';
        }
    }

    /**
     * manifest stays null when the response has no "manifest" key, and downloadUpdates then skips
     * the host manifest step.
     */
    private static class UpgradeInfo {
        public JSONObject manifest;
        public List<UpgradeManager.UpdateInfo> updates;

        @Override
        public String toString() {
            return "UpgradeInfo{" +
                    "manifest=" + manifest +
                    ", updates=" + updates +
                    '}';
        }
    }

    /**
     * Inner rather than static because it reads progressDialog, progressView and progressText and
     * calls restartApp. Message codes: 1 carries the Boolean result, 2 an Integer percent, 10
     * triggers the restart.
     */
    private class UpdateHandler extends Handler {
        private ResultCallback callback;

        public UpdateHandler(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    callback.onResult((Boolean) msg.obj);
                    break;

                case 2:
                    if (progressDialog != null&&progressDialog.isShowing()) {
                        // The download thread boxes the percent into an Integer, and this cast
                        // unboxes it back for the view.
                        progressView.setProgress((int) msg.obj);
                        progressText.setText("游戏更新中,请稍后:"+msg.obj+"%");
                    }
                    break;
                case 10:
                    restartApp();
                    break;
            }
        }
    }


    /**
     * 执行HTTP POST 请求
     *
     */
    public String httpPost(String url) throws Exception {

        // Sends the signed query as the POST body and returns the joined response text only for
        // HTTP 200, or null otherwise; connection and write errors propagate to
        // requestUpgradeInfo, which reports null info.
        SmallLog.e("UpgradeManager","请求网址"+url);

        URL urls = new URL(url);

        HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
        conn.setRequestMethod("POST");
        conn.setReadTimeout(5000);
        conn.setConnectTimeout(5000);
        conn.setDoOutput(true);
        conn.setDoInput(true);

        String query = buildSignedQuery();
        SmallLog.e("UpgradeManager", "加密后" + query);

        conn.getOutputStream().write(query.getBytes());
        conn.getOutputStream().flush();
        conn.getOutputStream().close();

        int code = conn.getResponseCode();
        SmallLog.e("HttpUtil", "code=" + code);
        if (code == 200) {
            return readResponse(conn);
        }
        return null;
    }


    /**
     * 构造请求参数
     *
     * @return 由APK包的注释域数据构造出来请求参数表
     */
    private Map<String, String> buildParams() {
        // 获取APK包注释
        String comment = readCommentFromApk(context);

        // 如果APK注释为空，到AndroidManifest的Meta中查找
        if (TextUtils.isEmpty(comment)) {
            // An empty APK comment sends identity lookup straight to manifest meta-data; a lookup
            // failure there leaves the fields null, and buildSignedQuery sends null values as
            // empty strings.
            try {
                loadMetaData(context);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Log.e(getClass().getSimpleName(), "comment:" + comment);
                // 解析注释到成员变量中
                parseComment(comment);
            } catch (JSONException e) {
                // 如果解析是吧，就在到Meta 里面找
                try {
                    // A comment that isn't valid JSON or lacks a key also falls back to meta-data;
                    // values parseComment set before it failed are overwritten only if meta-data
                    // exists.
                    loadMetaData(context);
                } catch (NameNotFoundException e1) {
                    e1.printStackTrace();
                }

                SmallLog.e(getClass().getSimpleName(), "json解析失败了");
            }
        }

        // 初始化查询参数
        Map<String, String> params = new HashMap<>();

        // _timestamp is read back from this map in buildSignedQuery to derive the signing key, so
        // the signed value and the sent value are the same.
        params.put("_appid", productId);
        params.put("_type", "json");
        params.put("_timestamp", "" + System.currentTimeMillis());
        params.put("_rid", channelId);
        params.put("_sign_type", "md5_16");
        params.put("_device_id", getDeviceId2(context));
        params.put("sdk_version",getSdkVersion());
        params.put("game_version",getGameVersion());

        return params;
    }

    /**
     * Returns the local version of one fixed bundle package as a string, or "104" when Small has
     * no version for it.
     */
    public static  String getSdkVersion(){
        SmallLog.e("UpgradeManager","getSDKVersion");
        Map<String, Integer> versions = Small.getBundleVersions();
       Integer version= versions.get("com.zenvono.pay.h5");
        if(version==null){
            version=104;
        }
        SmallLog.e("UpgradeManager","return SDKVersion:"+version);
        return String.valueOf(version);
    }

    //用户游戏版本 versionName
    public  String getGameVersion(){
        // Yields "" when the package lookup fails; a null versionName is also possible and becomes
        // an empty parameter during signing.
        String versionName="";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
             versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }


    /**
     * 获取设备信息唯一ID
     * @param context 上下文
     * @return 返回设备号
     */
    public static String getDeviceId2(Context context) {
        // The IMEI lookup is wrapped so that errors such as a missing permission fall through to
        // the stored ID. An empty or all-zero value is replaced by a UUID kept in the "config"
        // preferences, created once and reused on later calls.
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 无法获取IMEI号时，生成随机ID存储下来
        if (TextUtils.isEmpty(deviceId) || "000000000000000".equals(deviceId)) {
            deviceId = loadConfig(context, "uuid", "");

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = java.util.UUID.randomUUID().toString();
                saveConfig(context, "uuid", deviceId);
            }
        }
        return deviceId;
    }

    /**
     * commit() writes synchronously, so the generated device ID is on disk before getDeviceId2
     * returns it.
     */
    public static void saveConfig(Context context,String key,String value){
        // 获取SharedPreferences对象
        SharedPreferences sp = context.getSharedPreferences("config",
                context.MODE_PRIVATE);
        // 存入数据
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String loadConfig(Context context,String key,String def){
        SharedPreferences sp = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);

        return sp.getString(key, def);
    }

    /**
     * 从APK中读取注释信息
     *
     * @return APK注释
     */
    public static String readCommentFromApk(Context context) {
        // Reads the last 1024 bytes of the installed APK and looks for the ZIP end record's
        // two-byte little-endian comment length, which sits just before the comment. APKs shorter
        // than 1024 bytes give "".
        String comment = "";
        try {
            RandomAccessFile accessFile = new RandomAccessFile(context.getPackageCodePath(), "r");
            int index = (int) accessFile.length();
            if (index < 1024)
                return "";
            byte[] buffer = new byte[1024];
            accessFile.seek(index - buffer.length);
            accessFile.read(buffer, 0, buffer.length);
            accessFile.close();
            int flag = 0;
            int commentLen = 0;
            // 在文件末尾查找ZIP注释长度字段（小端两字节），其值与到末尾的距离相符即为注释
            for (int i = 1; i < buffer.length - 1; i++) {
                int b1 = (buffer[buffer.length - i - 1] & 0xff);
                int b2 = (buffer[buffer.length - i] & 0xff);
                commentLen = b2 * 256 + b1;
                // A match means the comment exactly fills the bytes after the length field. For a
                // 10-byte comment, at i=11 the bytes at 1012 and 1013 give commentLen 10, 11 ==
                // 10+1, so flag=1014 and bytes 1014..1023 are returned. With no comment, i=1 reads
                // 0 and returns "". Scanning starts at the end, so the first match wins, and
                // comments over 1021 bytes aren't found.
                if (i == commentLen + 1) {
                    flag = buffer.length - i + 1;
                    return new String(buffer, flag, commentLen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return comment;

    }

    /**
     * 解析注释拿到产品信息与渠道信息
     *
     * @throws JSONException
     */
    private void parseComment(String comment) throws JSONException {
        // AF_APPID must be numeric, while AF_CHANNELID may be of any JSON type and is turned into
        // text. A missing key throws JSONException, which buildParams handles by falling back to
        // meta-data.
        JSONObject json = new JSONObject(comment);
        productId = json.getInt("AF_APPID")+"";
        appKey = json.getString("AF_APPKEY");
        channelId = json.get("AF_CHANNELID").toString();

        SmallLog.e("UpgradeManager", "Comment:productid:" + productId);
        SmallLog.e("UpgradeManager", "Comment:retailer::" + channelId);
    }

    /**
     * 获取AndroidManifest.xml中Meta的数据
     *
     * @throws NameNotFoundException
     */
    private void loadMetaData(Context context) throws NameNotFoundException {
        // With no meta-data bundle the fields stay as they were; a missing or non-integer AF_APPID
        // reads as 0 through getInt, giving productId "0".
        ApplicationInfo ai = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        android.os.Bundle bundle = ai.metaData;

        if (bundle != null) {
            productId = bundle.getInt("AF_APPID")+"";
            appKey = bundle.getString("AF_APPKEY");
            SmallLog.e("UpgradeManager", "id" + productId);

            channelId = bundle.get("AF_CHANNELID").toString();
        }
    }

    /**
     * 构造有签名的查询条件
     *
     * @return 一个包含签名的请求字符串
     * @throws Exception
     */
    private String buildSignedQuery() throws Exception {
        StringBuilder query = new StringBuilder();
        StringBuilder queryPrefix = new StringBuilder();

        // !!!!!!!验签注意顺序，必须得这么拼接
        // 构造查询参数
        Map<String, String> params = buildParams();
        // Keys are sorted in String order, where '_' comes before lowercase letters, giving
        // _appid, _device_id, _rid, _sign_type, _timestamp, _type, game_version, sdk_version. The
        // server has to rebuild the same order for the signature to match.
        List<String> keyList = new ArrayList<>(params.keySet());
        Collections.sort(keyList);
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            String value = params.get(key);
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            query.append(key).append("=").append(URLEncoder.encode(value, "utf-8"))
                    .append("&");
            // queryPrefix matches query up to here, with the same URL-encoded values and trailing
            // '&', so the sign covers exactly the parameters that are sent.
            queryPrefix.append(key).append("=").append(URLEncoder.encode(value, "utf-8"))
                    .append("&");

        }

        // 构造最终参拼接
        queryPrefix.append("key=").append(
                sha1(appKey + params.get("_timestamp")));

        String sign = sha1(queryPrefix.toString()).toLowerCase();
        // The body ends as "...&sdk_version=104&_sign=" plus 40 hex characters, with no trailing
        // '&'.
        query.append("_sign").append("=").append(sign);

        return query.toString();
    }
    /**
     * Produces lowercase hex with two digits per byte, padding single digits with a 0 (byte 0x0A
     * becomes "0a"), so a digest is 40 characters. Returns null if SHA-1 is unavailable, and the
     * input is encoded with the platform default charset.
     */
    public static String sha1(String val) {
        String sign = null;
        try {
            MessageDigest mdInst = MessageDigest.getInstance("SHA-1");
            byte[] btInput = val.getBytes();
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < md.length; i++) {
                int mi = md[i] & 0xFF;
                String s = Integer.toHexString(mi);
                if (s.length() < 2) {
                    buffer.append(0);
                }

                buffer.append(s);
            }
            sign = buffer.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sign;

    }

    /**
     * 读取响应信息，并转换成字符串
     *
     * @param conn 用于请求的连接，读取前必须确保已连接HTTP
     * @return 响应结果
     * @throws IOException 底层读取流时触发
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        // Lines are joined without separators, which is harmless for a JSON body. A read
        // IOException is logged and null is returned, and httpPost passes that up as a missing
        // response; the connection is disconnected in every case.
        BufferedReader reader = null;
        String line = null, result = null;
        try {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            result = buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) reader.close();
            conn.disconnect();
        }
        return result;
    }

    /* Data directory */
    public static final File DATA_DIR = new File(
            Environment.getExternalStorageDirectory(), "anfengdatabase");

    /* Download directory */
    public static final File DOWNLOAD_DIR = new File(DATA_DIR, "download");

    /* Cache directory */
    public static final File CACHE_DIR = new File(DATA_DIR, "cache");

    /* Temp directory */
    public static final File TEMP_DIR = new File(DATA_DIR, "temp");

    static {
        // Runs once when the class is first loaded, before any instance exists, creating the data,
        // download and cache folders on external storage.
        ensureDirs(DATA_DIR, DOWNLOAD_DIR, CACHE_DIR);
    }

    /**
     * Ensure directories are created
     *
     * @param dirs target directories
     */
    public static void ensureDirs(File... dirs) {
        // A null array is a no-op; mkdirs also creates any missing parent folders.
        if (dirs == null) return;
        for (int i = 0; i < dirs.length; i++) {
            if (!dirs[i].exists()) {
                dirs[i].mkdirs();
            }
        }
    }
    /**
     * Builds a non-cancelable dialog with a density-specific logo, a percent label and a
     * ProgressView. If the logo asset can't be opened, the IOException is caught before show(), no
     * dialog appears and null is returned.
     */
    private AlertDialog createProgressDialog(){
        // 创建dialog， 布局
        LinearLayout parent=new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        int paddingBottom=dp2px(context,10);
        int paddingH=dp2px(context,45);//左右边框

        parent.setPadding(paddingH,0,paddingH,paddingBottom);

        params1.gravity=Gravity.CENTER_HORIZONTAL;
        params1.setMargins(0,dp2px(context,10),0,0);

        try {
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

            String iconPath="ic_logo_title_m.png";
            // Logo choice by densityDpi: 320 or less uses the "_l" asset, above 480 the "_h"
            // asset, and 321 to 480 the "_m" asset.
            if(densityDpi<=320){
                iconPath="ic_logo_title_l.png";
            }else if(densityDpi>480){
                iconPath="ic_logo_title_h.png";
            }

            InputStream inputStream = context.getAssets().open(iconPath);
            ImageView imageView=new ImageView(context);//logo

            Bitmap logoBitmap = decodeBitmap(inputStream);
            inputStream.close();
            imageView.setImageBitmap(logoBitmap);
            imageView.setLayoutParams(params1);
            parent.addView(imageView);

            progressText=new TextView(context);
            progressText.setText("游戏更新中,请稍后:0%");
            progressText.setGravity(Gravity.CENTER);
            progressText.setTextColor(Color.parseColor("#ff000000"));
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            progressText.setLayoutParams(params1);
            parent.addView(progressText);

            progressView=new ProgressView(context);
            progressView.setLayoutParams(params1);
            progressView.setCornerRadius(8);
            progressView.setMax(100);
            int top=dp2px(context,5);
            progressView.setPadding(0,top,0,0);

            // These params replace params1 set above, so the bar is a fixed 180x15 dp without the
            // shared top margin and centering.
            LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(dp2px(context,180),dp2px(context,15));
            progressView.setLayoutParams(params2);

            parent.addView(progressView);

            CornerView cornerView=new CornerView(context);
            cornerView.setCorner(10);
            cornerView.addView(parent);

            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(false);
            dialog.show();
            dialog.setContentView(cornerView);
            return dialog;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    private ProgressView progressView;
    private TextView progressText;
    /**
     * Draws a light gray rounded track, then the same rounded rectangle in green clipped to the
     * filled fraction. For example, width 360 px with progress 25 of 100 clips at 90 px.
     */
    private  class ProgressView extends View{
        private float max;
        private float progress;
        private float cornerRadius;
        private float density;
        private Paint paint;
        public void setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        public void setProgress(float progress) {
            this.progress = progress;
            invalidate();
        }
        public void setMax(float max) {
            this.max = max;
            invalidate();
        }
        public ProgressView(Context context) {
            super(context);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            density = dm.density;
            paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        private RectF f;
        private Rect r;
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width=getWidth();
            int height=getHeight();

            if(f==null)
                f=new RectF();

            // The rectangle is inset by the top padding at both top and bottom, so the 5 dp set in
            // createProgressDialog shrinks the bar from both edges.
            f.set(0,getPaddingTop(),width,height-getPaddingTop());
            // 绘制背景
            canvas.save();
            paint.setColor(Color.LTGRAY);
            canvas.drawRoundRect(f,cornerRadius*density,cornerRadius*density,paint);
            canvas.restore();

            canvas.save();
            // The clip starts at x=0 and spans the full height, so only the right edge of the
            // green shape moves as progress changes.
            int w=(int) (width*(progress/(max*1.0f)));
            if(r==null){
                r=new Rect();
            }
            r.set(0,0,w,height);
            canvas.clipRect(r);
            paint.setColor(0xFF06A165);
            canvas.drawRoundRect(f,cornerRadius*density,cornerRadius*density,paint);
            canvas.restore();

        }
    }

    /**
     * Scales by densityDpi/160 and adds 0.5 before truncating, rounding to nearest: 10 dp at 480
     * dpi gives 30, and 10 dp at 240 dpi gives 15.
     */
    public static int dp2px(Context context,int dipvalue){
        int densityDpi = context.getResources()
                .getDisplayMetrics().densityDpi;
        return (int) (0.5 + dipvalue * (densityDpi / 160f));
    }

    /**
     * BitmapFactory returns null for data it can't decode, which leaves the logo ImageView empty.
     */
    public Bitmap decodeBitmap(InputStream is){
        return BitmapFactory.decodeStream(is);
    }

    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Returns true as soon as any listed network reports CONNECTED; a missing ConnectivityManager
     * or list counts as offline, and requestUpgradeInfo then skips the request.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netWorkInfos = cm.getAllNetworkInfo();
            if (netWorkInfos != null) {
                for (int i = 0; i < netWorkInfos.length; i++) {
                    if (netWorkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

}
