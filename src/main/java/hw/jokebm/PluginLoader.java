/*
 * Prepares, updates and loads a plugin APK for the host through DLPluginManager, and reports
 * failures to a remote exception-log endpoint. The working copy lives at getFilesDir() +
 * PLUGIN_APK_FILE. It is seeded from the bundled asset and reconciled, by comparing PackageInfo
 * versionCode values, with a temp copy of that asset, a downloaded host temp file and a copy on
 * external storage. initPlugin or startLoadPlugin make sure the working copy exists,
 * checkPluginUpdate asks the server for a newer package, and then either loadPlugin runs at once
 * or the listener gets RESULT_UNKNOWN so the caller can use downloadPlugin. loadPlugin sets the
 * static pluginLoaded flag that checkPluginVersion tests first, and the instance fields
 * loadingDialog and packageVersionCode are shared by the check, download and load steps.
 */
package hw.jokebm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.torvenix.android.support.v4.content.ContextCompat;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.CarshReportEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.OnBackListener;
import com.torvenix.utils.SignUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used as a lazily built singleton through getInstance; the static helpers work without any
 * instance.
 */
public class PluginLoader {

    /**
     * Codes passed to OnBackListener<Integer>: loadPlugin reports RESULT_SUCCESS or
     * RESULT_FAILURE, and checkPluginUpdate reports RESULT_UNKNOWN when the server offers a
     * package to download instead of loading one.
     */
    public static final int RESULT_SUCCESS = 1;

    public static final int RESULT_FAILURE = -1;

    public static final int RESULT_UNKNOWN = 0;

    /**
     * Base of every request URL. It is mutable so setServerHost can switch it, and it is read when
     * each request is built, so a switch affects only later calls.
     */
    public static String API_BASE_URL = "https://service-prod.example/";

    /**
     * Version code sent with the update check; checkPluginUpdate sets it from the working APK, or
     * to 100000 when that file is missing.
     */
    public int packageVersionCode;

    /**
     * Relative path appended to API_BASE_URL for the update check; set once in the constructor.
     */
    public final String versionCheckPath;

    /**
     * Appended to getFilesDir() by string concatenation, so each of these file names begins with a
     * slash to form a valid path.
     */
    public final static String PLUGIN_APK_FILE = "/BmPlugin.apk";

    /**
     * Scratch file holding the bundled asset so its version and signatures can be read from a real
     * path before it overwrites anything.
     */
    public final static String TEMP_APK_FILE = "/bmtemp.apk";

    /**
     * Downloaded package. downloadPlugin writes it under the name hostTemp.apk, which must match
     * this constant for cleanup and version checks to find it.
     */
    public final static String HOST_TEMP_APK_FILE = "/hostTemp.apk";

    /**
     * copyAssets treats this asset as a directory if AssetManager.list reports children, otherwise
     * as a single file.
     */
    public final static String ASSET_PLUGIN_APK = "pluginpaysdk.apk";

    /**
     * Sent as platformId, and PRODUCT_ID as productId, in every report and update request.
     */
    public final static String PLATFORM_ID = "1";

    public final static String PRODUCT_ID = "1";

    /**
     * Relative to the external storage root. A copy here lives outside the app's private
     * directory, so it is kept in the working path only after its signatures match.
     */
    public final static String SD_PLUGIN_PATH = "/Download/hwsdk/.bmsdk/HwJoke100Plugin.apk";

    /**
     * Non-null while a dialog from showLoadingDialog is held; checkPluginUpdate uses it as a busy
     * flag and sends no second request while it is set.
     */
    public AlertDialog loadingDialog;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile PluginLoader instance;

    /**
     * Set by loadPlugin; once it is true, checkPluginVersion skips all file reconciliation and
     * answers at once.
     */
    public static boolean pluginLoaded;

    // 插件路径
    public static String getSdPluginPath() {
        return SD_PLUGIN_PATH;
    }

    /**
     * Both must be granted before checkPluginVersion reads or writes the external-storage copy.
     */
    public static final String[] STORAGE_PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    public PluginLoader() {
        versionCheckPath = "api/overseas/v1/version/tool/check-for-updates";
        // Stays 0 until checkPluginUpdate reads a package or substitutes its default.
        packageVersionCode = 0;
    }

    /**
     * Hashes the UTF-8 bytes of message with MD5 and returns 32 lowercase hex digits; an
     * unsupported algorithm or charset becomes an unchecked exception.
     */
    private String md5Hex(String message) {
        byte[] hash = {};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            hash = md.digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        // Each byte becomes two hex characters, so this capacity is exact.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, written "ff"; values
            // below 16 get a leading zero, so 10 becomes "0a" rather than "a" and the length stays
            // fixed.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Reads the crash record saved by MyCrashHandler for gameId and posts it to the exception-log
     * endpoint. Nothing is sent when no record is read or its game id is 0. IOException and
     * ClassNotFoundException from deserialization are printed and swallowed, and the HTTP outcome
     * is only logged.
     */
    public static void uploadCrashLog(int gameId) {
        try {
            final MyCrashHandler crashHandler = MyCrashHandler.getInstance(gameId);
            CarshReportEntity carshReportEntity = crashHandler.deSerialization();
            if (carshReportEntity != null && carshReportEntity.getGameId() != 0) {
                Map<String, String> params = new HashMap<>();
                String parmsSource = "game";
                // source is "sdk" when the log text contains the same package prefix used in this
                // class's log tags, or when the error code is 1 or 2; otherwise it is "game". For
                // example, code 3 with a log that lacks the prefix stays "game".
                if (carshReportEntity.getLogInfo().contains("com.torvenix")) {
                    parmsSource = "sdk";
                } else if (carshReportEntity.getErrorCode() == 1 || carshReportEntity.getErrorCode() == 2) {
                    parmsSource = "sdk";
                }
                params.put("source", parmsSource);
                params.put("deviceModel", carshReportEntity.getDeviceModel());
                params.put("deviceSystem", carshReportEntity.getDeviceSystem());
                params.put("terminalType", String.valueOf(carshReportEntity.getTerminalType()));
                params.put("userId", String.valueOf(carshReportEntity.getUserId()));
                params.put("gameId", String.valueOf(carshReportEntity.getGameId()));
                // taurusGameId repeats the game id; both keys carry the same value.
                params.put("taurusGameId", String.valueOf(carshReportEntity.getGameId()));
                params.put("version", carshReportEntity.getVersion());
                params.put("versionCode", carshReportEntity.getVersionCode());
                params.put("edition", String.valueOf(carshReportEntity.getEdition()));
                params.put("errorCode", String.valueOf(carshReportEntity.getErrorCode()));
                params.put("logInfo", carshReportEntity.getLogInfo());
                params.put("platformId", String.valueOf(carshReportEntity.getPlatformId()));
                params.put("productId", String.valueOf(carshReportEntity.getProductId()));
                params.put("statisticsNo", carshReportEntity.getStatisticsNo());
                params.put("terminal", carshReportEntity.getTerminal());
                params.put("language", "en");
                // Posted asynchronously; the callbacks only log, so the caller never learns
                // whether the report arrived.
                HttpClient.post(API_BASE_URL + "api/overseas/v1/exception-log/report",
                        params,
                        new NetCallbacks.ResponseListener() {

                            @Override
                            public void onFailure(int code, String errorMsg) {
                                Logger.i("com.torvenix.bm", "code:" + code + ":::" + errorMsg);
                            }

                            @Override
                            public void onSuccess(String responseBody) {
                                Logger.i("com.torvenix.bm", "异常日志上传成功");
                            }
                        });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same report as uploadCrashLog from live device data and fixed version fields
     * instead of a saved record, so it can be called right where a failure happens. userId is sent
     * as -1 and terminalType as 1. message must not be null, because contains is called on it
     * before anything is sent.
     */
    public static void reportError(int cpGameId, int errorCode, String message) {
        Map<String, String> params = new HashMap<>();
        String parmsSource = "game";
        // The same classification as in uploadCrashLog. Every call in this class passes error code
        // 1, so those reports are always tagged "sdk".
        if (message.contains("com.torvenix")) {
            parmsSource = "sdk";
        } else if (errorCode == 1 || errorCode == 2) {
            parmsSource = "sdk";
        }
        params.put("source", parmsSource);
        // deviceModel joins the brand and model with an underscore.
        params.put("deviceModel", android.os.Build.BRAND + "_" + android.os.Build.MODEL);
        params.put("deviceSystem", android.os.Build.VERSION.RELEASE);
        params.put("terminalType", "1");
        params.put("userId", "-1");
        params.put("gameId", cpGameId + "");
        params.put("taurusGameId", String.valueOf(cpGameId));
        // The version, versionCode, edition and statisticsNo values are fixed literals here, not
        // read from any package.
        params.put("version", "2.9.0");
        params.put("versionCode", String.valueOf(290000));
        params.put("edition", "0");
        params.put("errorCode", String.valueOf(errorCode));
        params.put("logInfo", message);
        params.put("platformId", PLATFORM_ID);
        params.put("productId", PRODUCT_ID);
        params.put("statisticsNo", "35");
        params.put("terminal", "android");
        params.put("language", "en");
        HttpClient.post(API_BASE_URL + "api/overseas/v1/exception-log/report",
                params,
                new NetCallbacks.ResponseListener() {

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        Logger.i("com.torvenix.bm", "parent->code:" + code + ":::" + errorMsg);
                    }


                    @Override
                    public void onSuccess(String responseBody) {
                        Logger.i("com.torvenix.bm", "parent异常日志上传成功");
                    }
                });
    }

    /**
     * 删除插件文件
     */
    public static void deletePluginFile(File pluginFile) {
        // A null or missing file is only logged, so callers can delete without checking first. A
        // failed delete is logged with its false result, not reported. Only an exception thrown
        // here is reported, with error code 1.
        if (pluginFile == null) {
            Logger.i("com.torvenix.bm", "deletePluginFile file == null");
            return;
        }
        try {
            String pluginPath = pluginFile.getAbsolutePath();
            Logger.i("com.torvenix.bm", "deletePluginFile file = " + pluginPath);
            if (!pluginFile.exists()) {
                Logger.i("com.torvenix.bm", "deletePluginFile file not exists");
            } else {
                boolean result = pluginFile.delete();
                Logger.i("com.torvenix.bm", "deletePluginFile file result = " + result);
            }
        } catch (Exception e) {
            Logger.i("com.torvenix.bm", "插件加载失败_deletePlugin = " + e.getMessage() + "::" + e.toString());
            PluginLoader.reportError(BMApi.getCpGameId(), 1, "插件加载失败_deletePlugin =  " + e.toString());
        }
    }

    /**
     * 删除之前插件的apk
     *
     */
    public static void resetPluginApk(Context pluginContext) {
        // Removes the working copy, the asset temp copy, the downloaded host temp and the
        // external-storage copy, so the next load starts from the bundled asset. The deletes do
        // not depend on each other, because deletePluginFile catches its own errors; the outer
        // catch covers building the external path.
        Logger.i("com.torvenix.bm", "resetPluginApk()");
        try {
            deletePluginFile(new File(pluginContext.getFilesDir() + PLUGIN_APK_FILE));
            deletePluginFile(new File(pluginContext.getFilesDir() + TEMP_APK_FILE));
            deletePluginFile(new File(pluginContext.getFilesDir() + HOST_TEMP_APK_FILE));
            String sdPluginPath = getSdPluginPath();
            // getExternalStorageDirectory gives the shared storage root; SD_PLUGIN_PATH already
            // begins with a slash, so plain concatenation forms the path.
            String sdFilePlugin = Environment.getExternalStorageDirectory().getAbsolutePath() + sdPluginPath;
            File sdFile = new File(sdFilePlugin);
            deletePluginFile(sdFile);
        } catch (Exception e) {
            Logger.i("com.torvenix.bm", "插件加载失败_resetPlugin = " + e.getMessage() + "::" + e.toString());
            reportError(BMApi.getCpGameId(), 1, "插件加载失败_resetPlugin =  " + e.toString());
        }
    }

    /**
     * 下载失败时
     *
     */
    private void downloadFailLoadPlugin(Context pluginContext, OnBackListener<Integer> listener) {
        // Fallback after a failed or rejected download: it discards the downloaded file, restores
        // the working copy from the asset if absent, and loads whatever working copy then exists.
        Logger.i("com.torvenix.bm", "downloadFailLoadPlugin() deletePluginFile HOSTLOADPLUGINAPK");
        deletePluginFile(new File(pluginContext.getFilesDir() + HOST_TEMP_APK_FILE));
        Logger.i("com.torvenix.bm", "downloadFailLoadPlugin() prepare LOADPLUGINAPK");
        String LOAD_PLUGIN_APK_PATH = pluginContext.getFilesDir() + PLUGIN_APK_FILE;
        File pluginFile = new File(LOAD_PLUGIN_APK_PATH);
        // An existing working copy is kept, so a previously accepted newer plugin survives a
        // failed download.
        if (!pluginFile.exists()) {
            copyAssets(pluginContext, ASSET_PLUGIN_APK, LOAD_PLUGIN_APK_PATH);
        }
        loadPlugin(pluginContext, pluginFile, listener);
    }

    /**
     * Recovery step used by loadPlugin. It calls removeLoadApk on the manager, overwrites the
     * working copy with the bundled asset and loads that. It returns true only when loadApk gives
     * a non-null result; any exception gives false.
     */
    private boolean tryLoadPluginAgain(Context pluginContext) {
        Logger.i("com.torvenix.bm", "tryLoadPluginAgain() 用户插件加载失败_重试");
        try {
            DLPluginManager.getInstance(pluginContext).removeLoadApk();
            String LOAD_PLUGIN_APK_PATH = pluginContext.getFilesDir() + PLUGIN_APK_FILE;
            // copyAssets overwrites the target, so the working copy is replaced by the asset here
            // even if resetPluginApk could not delete it.
            copyAssets(pluginContext, ASSET_PLUGIN_APK, LOAD_PLUGIN_APK_PATH);
            File apk = new File(LOAD_PLUGIN_APK_PATH);
            if (DLPluginManager.getInstance(pluginContext).loadApk(apk.getAbsolutePath()) != null) {
                Logger.i("com.torvenix.bm", "用户插件加载失败_重试成功");
                return true;
            }
            Logger.i("com.torvenix.bm", "用户插件加载失败_重试失败 dlPkg = null");
        } catch (Exception exp) {
            Logger.i("com.torvenix.bm", "用户插件加载失败_重试失败 exp = " + exp.toString());
        }
        return false;
    }

    /**
     * Copies an asset to a file path. When AssetManager.list reports children, it recurses into
     * each one, so a directory asset becomes a directory tree. A file asset is streamed in 1 KB
     * chunks and overwrites the target. Failures are reported with error code 1 and swallowed, so
     * a caller cannot tell from the return whether the target exists.
     */
    private void copyAssets(Context context, String asset, String file) {
        try {
            String list[] = context.getAssets().list(asset);
            // For a plain file asset, list returns an empty array, so pluginpaysdk.apk with no
            // children takes the else branch and is copied as one file.
            if (list.length > 0) {
                // 目录：逐项递归复制
                File dir = new File(file);
                dir.mkdirs();
                for (String s : list) {
                    copyAssets(context, asset + "/" + s, file + "/" + s);
                }
            } else {
                try (InputStream in = context.getAssets().open(asset);
                     FileOutputStream out = new FileOutputStream(new File(file))) {
                    byte[] buff = new byte[1024];
                    int lenth = 0;
                    while ((lenth = in.read(buff)) != -1) {
                        out.write(buff, 0, lenth);
                    }
                    out.flush();
                }
                Logger.i("com.torvenix.bm", "copyAssets_成功");
            }
        } catch (Exception e) {
            reportError(BMApi.getCpGameId(), 1, "插件assets复制失败_" + e.toString());
            Logger.i("com.torvenix.bm", "copyAssets_失败:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            synchronized (PluginLoader.class) {
                if (instance == null) {
                    instance = new PluginLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Before Android 6.0 (API 23, M) permissions are granted at install, so it returns true at
     * once. Otherwise it returns false at the first permission not granted, and true when all are
     * granted, including when no permissions are passed.
     */
    public static boolean hasStoragePermissions(Context context, String... permissions) {

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean has_permission = false;
        for (String permission : permissions) {
            int write_permission = ContextCompat.checkSelfPermission(context, permission);
            // 检查是否有读写文件的权限
            has_permission = (write_permission == PackageManager.PERMISSION_GRANTED);
            if (!has_permission) {
                return has_permission;
            }
        }
        return true;
    }

    /**
     * Copies oldPath to newPath byte for byte. It returns false when the source is missing, not a
     * regular file or unreadable, or when any exception occurs. True means the copy ran to the
     * end; it says nothing about whether the result is a valid APK.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            int byteread = 0; // 读取的字节数
            File oldFile = new File(oldPath);
            if (!oldFile.exists()) {  //文件不存在时
                Logger.w("com.torvenix.bm", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {  //不为文件时
                Logger.w("com.torvenix.bm", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) { //不能读取时
                Logger.w("com.torvenix.bm", "copyFile:  oldFile cannot read.");
                return false;
            }

            File file = new File(newPath);
            if (file.exists()) {//文件存在时
                //不能写入时
                if (!file.canWrite()) {
                    Logger.w("com.torvenix.bm", "copyFile:  newFile cannot write.");
                    // An existing read-only target is first made writable; if that fails it is
                    // deleted, so FileOutputStream can create a fresh file instead of opening the
                    // old one.
                    boolean ret = file.setWritable(true);
                    Logger.w("com.torvenix.bm", "copyFile:  newFile write:" + ret);
                    if (ret == false) {
                        ret = file.delete();
                        Logger.w("com.torvenix.bm", "copyFile:  newFile delete:" + ret);
                    }
                } else {
                    Logger.w("com.torvenix.bm", "copyFile:  newFile can write.");
                }
            }

            // The target is opened in overwrite mode, so a shorter source leaves no tail of the
            // old file.
            try (InputStream in = new FileInputStream(oldFile);
                 FileOutputStream fs = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[1024];
                while ((byteread = in.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                fs.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the signing certificates of two APK files and compares them as sets, so their order
     * does not matter. For example, an archive signed by {A} matches a reference signed by {A},
     * but not one signed by {A, B}. An unparseable archive, a missing signature array or an empty
     * first set gives false.
     */
    private static boolean hasSameSignatures(PackageManager packageManager, String apkPath, String referenceApkPath) {
        PackageInfo info = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        PackageInfo reference = packageManager.getPackageArchiveInfo(referenceApkPath, PackageManager.GET_SIGNATURES);
        if (info == null || reference == null || info.signatures == null || reference.signatures == null
                || info.signatures.length == 0) {
            return false;
        }
        return new HashSet<>(Arrays.asList(info.signatures)).equals(new HashSet<>(Arrays.asList(reference.signatures)));
    }

    /**
     * Reconciles the working copy with the bundled asset, the downloaded host file and the
     * external-storage copy. Errors are logged, not passed on, and every onBack call in this
     * method passes true. If a plugin is already loaded, it answers at once. With a working copy
     * present, the newer of the asset or the host file replaces it, and the working copy is then
     * synced with external storage by version. Without one, a newer external copy with the asset's
     * signatures seeds the working path.
     */
    public static void checkPluginVersion(Context pluginContext, OnBackListener<Boolean> onBackListener) {
        Logger.i("com.torvenix.bm", "isCheckVersion()");
        if (pluginLoaded) {
            Logger.i("com.torvenix.bm", "HostMyApp.isFristLoadPlugin = true");
            if (onBackListener != null) {
                Logger.i("com.torvenix.bm", "onBackListener.onBack(true)");
                onBackListener.onBack(true);
            }
            return;
        }
        String LOAD_PLUGIN_APK_PATH = pluginContext.getFilesDir() + PLUGIN_APK_FILE;
        File pluginFile = new File(LOAD_PLUGIN_APK_PATH);
        if (pluginFile.exists()) {
            Logger.i("com.torvenix.bm", LOAD_PLUGIN_APK_PATH + " :: LOADPLUGINAPK exists");
            try {
                PackageManager packageManager = pluginContext.getPackageManager();
                Logger.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo 获取开始 :: " + pluginFile.getAbsolutePath());
                // Reads versionCode from the archive without installing it. A null result means
                // the file could not be parsed, and that skips the upgrade steps below.
                PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(pluginFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                Logger.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo 获取完成 :: " + pluginFile.getAbsolutePath());
                File tempFile = new File(pluginContext.getFilesDir() + TEMP_APK_FILE);
                File hostFile = new File(pluginContext.getFilesDir() + HOST_TEMP_APK_FILE);
                Logger.i("com.torvenix.bm", "准备获取assets中的插件,getAssets().open(ASSETSLOADPLUGINAPK)");
                // The asset is streamed into TEMP_APK_FILE because getPackageArchiveInfo needs a
                // file path, not an asset stream.
                try (InputStream in = pluginContext.getAssets().open(ASSET_PLUGIN_APK);
                     FileOutputStream fs = new FileOutputStream(tempFile)) {
                    Logger.i("com.torvenix.bm", "开始读写assets中的插件至临时文件 :: " + pluginContext.getFilesDir() + TEMP_APK_FILE);
                    int byteread = 0;
                    byte[] buffer = new byte[1024];
                    while ((byteread = in.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                    fs.flush();
                }
                Logger.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo 获取开始 :: " + tempFile.getAbsolutePath());
                PackageInfo assetsPkgInfo = packageManager.getPackageArchiveInfo(tempFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                Logger.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo 获取完成 :: " + tempFile.getAbsolutePath());
                if (pkgInfo != null) {
                    Logger.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo != null");
                    int versionCode = pkgInfo.versionCode;
                    int assetsVersionCode = assetsPkgInfo.versionCode;
                    Logger.i("com.torvenix.bm", "assets:" + assetsVersionCode + ":::versionCode:" + versionCode);
                    // Worked case: working copy 5 and asset 7 gives 7 > 5, so the asset replaces
                    // the working copy and the host file is not examined. With an asset version of
                    // 5 or lower, the host file is tried instead.
                    if (assetsVersionCode > versionCode) {
                        Logger.i("com.torvenix.bm", "assets > versionCode");
                        boolean copyBool = copyFile(tempFile.getAbsolutePath(), pluginFile.getAbsolutePath());
                        // Only this branch removes the temp copy at this point; otherwise it can
                        // be overwritten below as the staging file for the external copy.
                        tempFile.delete();
                        Logger.i("com.torvenix.bm", "copy:" + copyBool);
                    } else {
                        Logger.i("com.torvenix.bm", "assets <= versionCode");
                        if (hostFile.exists()) {
                            Logger.i("com.torvenix.bm", "hostFile.exists()");
                            Logger.i("com.torvenix.bm", "HOSTLOADPLUGINAPK pkgInfo 获取开始 :: " + hostFile.getAbsolutePath());
                            PackageInfo hostPkgInfo = packageManager.getPackageArchiveInfo(hostFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            Logger.i("com.torvenix.bm", "HOSTLOADPLUGINAPK pkgInfo 获取结束 :: " + hostFile.getAbsolutePath());
                            // An unreadable host file counts as version 0, so it never wins. With
                            // host 9 against working 5, the host file replaces the working copy
                            // and is then deleted.
                            int hostVersionCode = hostPkgInfo == null ? 0 : hostPkgInfo.versionCode;
                            if (hostVersionCode > versionCode) {
                                Logger.i("com.torvenix.bm", "hostVersionCode = " + hostVersionCode + " > versionCode = " + versionCode);
                                boolean copyBool = copyFile(hostFile.getAbsolutePath(), pluginFile.getAbsolutePath());
                                hostFile.delete();
                                Logger.i("com.torvenix.bm", "Hostcopy:" + copyBool);
                            } else {
                                Logger.i("com.torvenix.bm", "hostVersionCode = " + hostVersionCode + " <= versionCode = " + versionCode);
                            }
                        } else {
                            Logger.i("com.torvenix.bm", "hostFile not exists()");
                        }
                    }
                } else {
                    Logger.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo == null");
                }
                // External-storage sync runs only when both storage permissions are granted;
                // without them, the working copy stays as reconciled above.
                if (hasStoragePermissions(pluginContext, STORAGE_PERMISSIONS)) {
                    Logger.i("com.torvenix.bm", "hasHostPermissions11 读写文件权限 非首次安装");
                    Logger.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo 获取开始 :: " + pluginFile.getAbsolutePath());
                    // Read again because the working copy may just have been replaced by the asset
                    // or host file.
                    PackageInfo newPkgInfo = packageManager.getPackageArchiveInfo(pluginFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    Logger.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo 获取结束 :: " + pluginFile.getAbsolutePath());
                    if (newPkgInfo != null) {
                        Logger.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo != null");
                        String sdPluginPath = getSdPluginPath();
                        String sdFilePlugin = Environment.getExternalStorageDirectory().getAbsolutePath() + sdPluginPath;
                        if (new File(sdFilePlugin).exists()) {
                            Logger.i("com.torvenix.bm", "sdFilePlugin exists");
                            Logger.i("com.torvenix.bm", "getSdCardPlugin pkgInfo 获取开始 :: " + sdPluginPath);
                            PackageInfo sdPkgInfo = packageManager.getPackageArchiveInfo(sdFilePlugin, PackageManager.GET_ACTIVITIES);
                            Logger.i("com.torvenix.bm", "getSdCardPlugin pkgInfo 获取结束 :: " + sdPluginPath);
                            if (sdPkgInfo != null) {
                                Logger.i("com.torvenix.bm", "getSdCardPlugin pkgInfo != null");
                                int sdFileVersionCode = sdPkgInfo.versionCode;
                                int newLoadplugCode = newPkgInfo.versionCode;
                                // Worked case: working 8 against external 6 pushes the working
                                // copy out; external 9 against working 8 pulls the external copy
                                // in; equal codes copy nothing.
                                if (newLoadplugCode > sdFileVersionCode) {
                                    Logger.i("com.torvenix.bm", "newLoadplugCode > sdFileVersionCode");
                                    Logger.i("com.torvenix.bm", "缓存->本地1:" + copyFile(pluginFile.getAbsolutePath(), sdFilePlugin));
                                } else if (sdFileVersionCode > newLoadplugCode) {
                                    Logger.i("com.torvenix.bm", "newLoadplugCode < sdFileVersionCode");
                                    // The external copy is staged in the temp file and accepted
                                    // only if its signatures equal the current working copy's. &&
                                    // stops at the first false, so a mismatched copy never reaches
                                    // the working path.
                                    boolean sdCopy = copyFile(sdFilePlugin, tempFile.getAbsolutePath())
                                            && hasSameSignatures(packageManager, tempFile.getAbsolutePath(), pluginFile.getAbsolutePath())
                                            && copyFile(tempFile.getAbsolutePath(), pluginFile.getAbsolutePath());
                                    tempFile.delete();
                                    Logger.i("com.torvenix.bm", "本地->缓存1:" + sdCopy);
                                } else {
                                    Logger.i("com.torvenix.bm", "目标文件 == sd卡目录文件");
                                }
                            } else {
                                Logger.i("com.torvenix.bm", "getSdCardPlugin pkgInfo == null");
                            }
                        } else {
                            Logger.i("com.torvenix.bm", "sdFilePlugin not exists");
                            // The parent folders are created first, because the external path is
                            // several levels deep and copyFile does not create directories.
                            File sdDir = new File(sdFilePlugin).getParentFile();
                            if (!sdDir.exists()) {
                                sdDir.mkdirs();
                            }
                            Logger.i("com.torvenix.bm", "sdcopy:" + copyFile(pluginFile.getAbsolutePath(), sdFilePlugin));
                        }
                    } else {
                        Logger.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo == null");
                    }
                }
            } catch (Exception e) {
                Logger.i("com.torvenix.bm", LOAD_PLUGIN_APK_PATH + " :: LOADPLUGINAPK exists Exception" + e.getMessage());
            }
        } else {
            Logger.i("com.torvenix.bm", LOAD_PLUGIN_APK_PATH + " :: LOADPLUGINAPK not exists");
            // First-install path: with no working copy, only the external copy and the asset are
            // compared, and only when storage permissions allow.
            if (hasStoragePermissions(pluginContext, STORAGE_PERMISSIONS)) {
                Logger.i("com.torvenix.bm", "hasHostPermissions22 读写文件权限 首次安装");
                String sdPluginPath = getSdPluginPath();
                String sdFilePlugin = Environment.getExternalStorageDirectory().getAbsolutePath() + sdPluginPath;
                File sdFile = new File(sdFilePlugin);
                boolean sdFileBool = sdFile.exists();
                Logger.i("com.torvenix.bm", "sdcard filePluginPerms exists");
                if (sdFileBool) {
                    try {
                        PackageManager packageManager = pluginContext.getPackageManager();
                        Logger.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo 获取开始 :: " + sdFile.getAbsolutePath());
                        PackageInfo sdFilePkgInfo = packageManager.getPackageArchiveInfo(sdFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        Logger.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo 获取结束 :: " + sdFile.getAbsolutePath());
                        File bmFileBMDir = new File(pluginContext.getFilesDir() + TEMP_APK_FILE);
                        Logger.i("com.torvenix.bm", "准备获取assets中的插件,getAssets().open(ASSETSLOADPLUGINAPK)222");
                        try (InputStream in = pluginContext.getAssets().open(ASSET_PLUGIN_APK);
                             FileOutputStream fs = new FileOutputStream(bmFileBMDir)) {
                            Logger.i("com.torvenix.bm", "开始读写assets中的插件至临时文件222 :: " + pluginContext.getFilesDir() + TEMP_APK_FILE);
                            int byteread = 0;
                            byte[] buffer = new byte[1024];
                            while ((byteread = in.read(buffer)) != -1) {
                                fs.write(buffer, 0, byteread);
                            }
                            fs.flush();
                        }
                        Logger.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo222 获取开始222 :: " + bmFileBMDir.getAbsolutePath());
                        PackageInfo assetsPkgInfo = packageManager.getPackageArchiveInfo(bmFileBMDir.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        Logger.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo222 获取结束222 :: " + bmFileBMDir.getAbsolutePath());
                        // Both archives must parse; otherwise nothing is copied and the working
                        // copy remains absent after this method.
                        if (sdFilePkgInfo != null && assetsPkgInfo != null) {
                            Logger.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo != null && TEMPLOADPLUGINAPK pkgInfo222 != null");
                            int sdFileVersionCode = sdFilePkgInfo.versionCode;
                            int assetsVersionCode = assetsPkgInfo.versionCode;
                            // Worked case: external 9 against asset 7 copies the external file
                            // into the working path; asset 9 against external 7 refreshes the
                            // external copy from the asset; equal codes copy nothing.
                            if (sdFileVersionCode > assetsVersionCode) {
                                Logger.i("com.torvenix.bm", "versionCode > assets");
                                boolean copyBool2 = copyFile(sdFile.getAbsolutePath(), pluginContext.getFilesDir() + PLUGIN_APK_FILE);
                                // The new working copy must be signed like the asset copy; on a
                                // mismatch the file just copied is deleted and the result is
                                // logged as false.
                                if (copyBool2 && !hasSameSignatures(packageManager, pluginContext.getFilesDir() + PLUGIN_APK_FILE, bmFileBMDir.getAbsolutePath())) {
                                    copyBool2 = false;
                                    deletePluginFile(new File(pluginContext.getFilesDir() + PLUGIN_APK_FILE));
                                }
                                Logger.i("com.torvenix.bm", "sd卡->data/data:" + copyBool2);
                            } else if (sdFileVersionCode < assetsVersionCode) {
                                Logger.i("com.torvenix.bm", "versionCode < assets");
                                boolean copyBool2 = copyFile(bmFileBMDir.getAbsolutePath(), sdFile.getAbsolutePath());
                                Logger.i("com.torvenix.bm", "assets->sd卡:" + copyBool2);
                            } else {
                                Logger.i("com.torvenix.bm", "versionCode == assets");
                            }
                        } else {
                            if (sdFilePkgInfo == null) {
                                Logger.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo == null");
                            }
                            if (assetsPkgInfo == null) {
                                Logger.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo222 == null");
                            }
                        }
                    } catch (Exception e) {
                        Logger.i("com.torvenix.bm", "sdcard filePluginPerms exists Exception" + e);
                    }
                }
            } else {
                Logger.i("com.torvenix.bm", "not hasHostPermissions 没有读写文件权限");
            }
        }
        // Reached after the caught exceptions above as well, so the listener hears back even when
        // reconciliation fails.
        if (onBackListener != null) {
            Logger.i("com.torvenix.bm", "onBackListener.onBack(true)222");
            onBackListener.onBack(true);
        }
    }

    public void startLoadPlugin(final Context pluginContext, final OnBackListener<Integer> backListener) {
        // Loads the working copy without asking the server, first creating it from the asset if it
        // is absent; the outcome comes from loadPlugin through backListener.
        Logger.i("com.torvenix.bm", "loadingPlugin(context, backListener)");
        String LOAD_PLUGIN_APK_PATH0 = pluginContext.getFilesDir() + PLUGIN_APK_FILE;
        File pluginFile0 = new File(LOAD_PLUGIN_APK_PATH0);
        if (pluginFile0.exists()) {
            Logger.i("com.torvenix.bm", "插件加载9");
        } else {
            Logger.i("com.torvenix.bm", "插件加载10");
            copyAssets(pluginContext, ASSET_PLUGIN_APK, LOAD_PLUGIN_APK_PATH0);
        }
        loadPlugin(pluginContext, pluginFile0, backListener);
    }

    public void initPlugin(final Context pluginContext, final OnBackListener<Integer> backListener) {
        // Entry point that makes sure the working copy exists, seeding it from the asset, and then
        // hands off to checkPluginUpdate. The result arrives later through backListener, either
        // from loadPlugin or as RESULT_UNKNOWN when an update is offered.
        Logger.i("com.torvenix.bm", "initPlugin()111");
        String LOAD_PLUGIN_APK_PATH0 = pluginContext.getFilesDir() + PLUGIN_APK_FILE;
        File pluginFile0 = new File(LOAD_PLUGIN_APK_PATH0);
        if (pluginFile0.exists()) {
            // loadPlugin marks the file read-only; making it writable again lets the copy steps in
            // this class overwrite it.
            pluginFile0.setWritable(true);
        }
        String msg = "";
        if (pluginFile0.exists()) {
            Logger.i("com.torvenix.bm", "filePlugin.exists() " + LOAD_PLUGIN_APK_PATH0);
            checkPluginUpdate(pluginContext, LOAD_PLUGIN_APK_PATH0, pluginFile0, backListener);
            // The message is set whatever checkPluginUpdate later reports, since that call can
            // finish through an asynchronous request.
            msg = "插件加载成功_1";
        } else {
            Logger.i("com.torvenix.bm", "filePlugin not exists() " + LOAD_PLUGIN_APK_PATH0);
            copyAssets(pluginContext, ASSET_PLUGIN_APK, LOAD_PLUGIN_APK_PATH0);
            Logger.i("com.torvenix.bm", LOAD_PLUGIN_APK_PATH0);
            checkPluginUpdate(pluginContext, LOAD_PLUGIN_APK_PATH0, new File(LOAD_PLUGIN_APK_PATH0), backListener);
            msg = "插件加载成功_4";
        }
        Logger.i("com.torvenix.bm", msg);
    }

    public void downloadPlugin(final String downloadUrl, final String MD5, final Context pluginContext, final OnBackListener<Integer> backListener, boolean isTip) {
        // Downloads the package into getFilesDir() as hostTemp.apk and loads it only if it checks
        // out. With an MD5 given, the file's digest must match it, ignoring case; without one, its
        // signatures must equal the current working copy's. Any other outcome falls back to
        // downloadFailLoadPlugin. When isTip is false, both callbacks act only while
        // BMApi.httpAndDownloadApkTime is below BMApi.maxHttpAndDownloadApkTime; past that the
        // result is only logged and the listener is not called.
        if(isTip){
            showLoadingDialog(pluginContext, "正在下载中...，请耐心等待1-3分钟时间...");
        }
        // This file name must match HOST_TEMP_APK_FILE so that downloadFailLoadPlugin,
        // resetPluginApk and checkPluginVersion act on the downloaded file.
        HttpClient.download(downloadUrl, new NetCallbacks.FileDownloadListener(pluginContext.getFilesDir().getAbsolutePath(), "hostTemp.apk") {

            @Override
            public void onFailure(int code, String msg) {
                if(isTip){
                    dismissLoadingDialog();
                }
                Logger.i("com.torvenix.bm", "下载失败：" + BMApi.httpAndDownloadApkTime + "&&" + isTip);
                Logger.i("com.torvenix.bm", "下载失败onFailure：" + code + "&&" + msg);
                // Worked case: isTip false with a count of 2 and a maximum of 3 falls back to the
                // stored plugin; with the count at 3, the failure is only logged.
                if (isTip || BMApi.httpAndDownloadApkTime < BMApi.maxHttpAndDownloadApkTime) {
                    downloadFailLoadPlugin(pluginContext, backListener);
                }
            }

            @Override
            public void onSuccess(File response) {
                if(isTip){
                    dismissLoadingDialog();
                }
                Logger.i("com.torvenix.bm", "下载成功：" + BMApi.httpAndDownloadApkTime + "&&" + isTip);
                if (isTip || BMApi.httpAndDownloadApkTime < BMApi.maxHttpAndDownloadApkTime) {
                    if (response == null) {
                        Logger.i("com.torvenix.bm", "下载失败...response == null");
                        downloadFailLoadPlugin(pluginContext, backListener);
                    } else {
                        if (!TextUtils.isEmpty(MD5)) {
                            try {
                                String desStr = SignUtil.getFileMD5ToString(response);
                                // equalsIgnoreCase lets an uppercase server digest match a
                                // lowercase computed one, or the reverse.
                                if (MD5.equalsIgnoreCase(desStr)) {
                                    Logger.i("com.torvenix.bm", "效验md5相同 : " + MD5 + ", " + desStr);
                                    // The download is loaded from hostTemp.apk as it is; the
                                    // working copy is not replaced on this path.
                                    loadPlugin(pluginContext, response, backListener);
                                } else {
                                    Logger.i("com.torvenix.bm", "效验md5不相同 : " + MD5 + ", " + desStr);
                                    downloadFailLoadPlugin(pluginContext, backListener);
                                }
                            } catch (Exception e) {
                                Logger.i("com.torvenix.bm", "解析md5失败" + e);
                                downloadFailLoadPlugin(pluginContext, backListener);
                            }
                        } else if (hasSameSignatures(pluginContext.getPackageManager(), response.getAbsolutePath(),
                                pluginContext.getFilesDir() + PLUGIN_APK_FILE)) {
                            // Reached only when no MD5 was given and the signatures match the
                            // working copy. If the working copy is missing or unreadable,
                            // hasSameSignatures returns false and the download is rejected.
                            Logger.i("com.torvenix.bm", "下载成功(md5 is empty)..." + response.length());
                            loadPlugin(pluginContext, response, backListener);
                        } else {
                            Logger.i("com.torvenix.bm", "md5 is empty, signatures differ");
                            downloadFailLoadPlugin(pluginContext, backListener);
                        }
                    }
                }
            }
        });
    }

    public static String getBaseVersionName() {
        // Fixed value sent as baseVersionName with every update check.
        String versionName = "1.0.0";
        return versionName;
    }

    public void dismissLoadingDialog() {
        // Clears loadingDialog even when it is not showing, which lets the next checkPluginUpdate
        // send its request.
        Logger.i("com.torvenix.bm", "dismissLoadingDialog()");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            Logger.i("com.torvenix.bm", "progress.dismiss()");
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public void showLoadingDialog(Context context, String msg) {
        // An empty or null message falls back to the default text.
        if (TextUtils.isEmpty(msg)) {
            msg = "Loading...";
        }
        // Creates and shows a cancelable dialog only when none is held, so a second call keeps the
        // first dialog and its message.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.createDialog(context, msg);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }
    }

    //  检测插件更新
    private void checkPluginUpdate(final Context pluginContext, final String LOAD_PLUGIN_APK_PATH, final File pluginFile, final OnBackListener<Integer> backListener) {
        // Asks the server whether a newer plugin than the given file exists. A parseable file
        // sends its own versionCode, and a missing file sends 100000. Request failures, empty or
        // unexpected replies, and replies without packageUrl all fall back to loadPlugin on the
        // given file. A reply with status 1 and a packageUrl fills the DownloadBean singleton and
        // reports RESULT_UNKNOWN without loading. When loadingDialog is already set, no request is
        // made and the listener is not called.
        if(pluginFile.exists()){
            Logger.i("com.torvenix.bm", "apkPath pkgInfo 获取开始 :: " + LOAD_PLUGIN_APK_PATH);
            PackageInfo pkgInfo = pluginContext.getPackageManager().getPackageArchiveInfo(LOAD_PLUGIN_APK_PATH,
                    PackageManager.GET_ACTIVITIES);
            Logger.i("com.torvenix.bm", "apkPath pkgInfo 获取结束 :: " + LOAD_PLUGIN_APK_PATH);
            String versionName = "";
            if (pkgInfo != null) {
                Logger.i("com.torvenix.bm", "apkPath pkgInfo != null");
                versionName = pkgInfo.versionName;
                // Stored on the instance so the request below sends it.
                packageVersionCode = pkgInfo.versionCode;
                Logger.i("com.torvenix.bm", "apkPath pkgInfo versionName:" + versionName + "&&versionCode:" + packageVersionCode);
                Map<String, String> params = new HashMap<>();
                params.put("platformId", PLATFORM_ID);
                params.put("productId", PRODUCT_ID);
                params.put("appId", String.valueOf(BMApi.hwCpGameID));
                params.put("statisticsNo", "35");
                params.put("terminal", "android");
                params.put("language", "en");
                params.put("type", "7");
                params.put("baseVersionName", getBaseVersionName());
                params.put("packageVersionCode", String.valueOf(packageVersionCode));
                // loadingDialog acts as a busy flag: a request is sent only when no dialog is
                // held. Every fallback dismisses it through loadPlugin; on the update path it
                // stays until downloadPlugin dismisses it, which happens only when isTip is true.
                if (loadingDialog == null) {
                    showLoadingDialog(pluginContext, "Loading...");
                    HttpClient.get(API_BASE_URL + versionCheckPath,
                            params,
                            new NetCallbacks.ResponseListener() {

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    Logger.i("com.torvenix.bm", "插件加载2:" + code + "->" + errorMsg);
                                    loadPlugin(pluginContext, pluginFile, backListener);
                                }

                                @Override
                                public void onSuccess(String responseBody) {
                                    Logger.i("com.torvenix.bm", "HTTPIP+http " + responseBody);
                                    if (!TextUtils.isEmpty(responseBody)) {
                                        try {
                                            JSONObject json = new JSONObject(responseBody);
                                            Logger.i("com.torvenix.bm", "HTTPIP+http json" + json.toString());
                                            if (json.has("status")) {
                                                int statusCode = json.getInt("status");
                                                if (statusCode == 1) {
                                                    if (json.has("content")) {
                                                        // content is read with getString and parsed again as
                                                        // a separate JSON object.
                                                        JSONObject contentObj = new JSONObject(json.getString("content"));
                                                        Logger.i("com.torvenix.bm", "contentObj.toString : " + contentObj.toString());
                                                        final DownloadBean bean = DownloadBean.getInstance();
                                                        // packageUrl decides the path: without it, the
                                                        // current file is loaded. The other fields are
                                                        // optional, and because the bean is a singleton, any
                                                        // field missing from this reply keeps its earlier
                                                        // value.
                                                        if (contentObj.has("packageUrl")) {
                                                            bean.setPackageUrl(contentObj.getString("packageUrl"));
                                                        } else {
                                                            Logger.i("com.torvenix.bm", "插件加载9");
                                                            loadPlugin(pluginContext, pluginFile, backListener);
                                                            return;
                                                        }
                                                        if (contentObj.has("mD5")) {
                                                            bean.setMd5(contentObj.getString("mD5"));
                                                        }
                                                        if (contentObj.has("packageSize")) {
                                                            bean.setPackageSize(contentObj.getInt("packageSize"));
                                                        }
                                                        if (contentObj.has("updateContent")) {
                                                            bean.setUpdateContent(contentObj.getString("updateContent"));
                                                        }
                                                        if (contentObj.has("updateType")) {
                                                            bean.setUpdateType(contentObj.getInt("updateType"));
                                                        }
                                                        if (contentObj.has("packageVersionName")) {
                                                            bean.setVersion(contentObj.getString("packageVersionName"));
                                                        }
                                                        if (backListener != null) {
                                                            // RESULT_UNKNOWN tells the caller an update is
                                                            // described in DownloadBean; nothing is loaded on
                                                            // this path.
                                                            backListener.onBack(RESULT_UNKNOWN);
                                                        }
                                                        Logger.i("com.torvenix.bm", "bean.toString : " + bean.toString());
                                                    } else {
                                                        Logger.i("com.torvenix.bm", "插件加载7");
                                                        loadPlugin(pluginContext, pluginFile, backListener);
                                                    }
                                                } else {
                                                    Logger.i("com.torvenix.bm", "插件加载6");
                                                    loadPlugin(pluginContext, pluginFile, backListener);
                                                }
                                            } else {
                                                Logger.i("com.torvenix.bm", "插件加载5");
                                                loadPlugin(pluginContext, pluginFile, backListener);
                                            }
                                        } catch (Exception e) {
                                            Logger.i("com.torvenix.bm", "插件加载4：" + e.getMessage());
                                            loadPlugin(pluginContext, pluginFile, backListener);
                                        }
                                    } else {
                                        Logger.i("com.torvenix.bm", "插件加载3");
                                        loadPlugin(pluginContext, pluginFile, backListener);
                                    }
                                }
                            });
                    // Returning here skips the busy log below; the result comes later through the
                    // callbacks.
                    return;
                }
            } else {
                Logger.i("com.torvenix.bm", "apkPath pkgInfo == null");
                Logger.i("com.torvenix.bm", "插件加载1");
                // An unparseable file skips the server check and goes straight to loadPlugin,
                // whose failure path restores the asset.
                loadPlugin(pluginContext, pluginFile, backListener);
                return;
            }
        }else {
            Logger.i("com.torvenix.bm", "apkPath pkgInfo != null");
            String versionName = "";
            // With no file to read, the request reports 100000 as the current version and 1.0 as
            // its name.
            packageVersionCode = 100000;
            versionName = "1.0";
            Logger.i("com.torvenix.bm", "apkPath pkgInfo versionName:" + versionName + "&&versionCode:" + packageVersionCode);
            Map<String, String> params = new HashMap<>();
            params.put("platformId", PLATFORM_ID);
            params.put("productId", PRODUCT_ID);
            params.put("appId", String.valueOf(BMApi.hwCpGameID));
            params.put("statisticsNo", "35");
            params.put("terminal", "android");
            params.put("language", "en");
            params.put("type", "7");
            params.put("baseVersionName", getBaseVersionName());
            params.put("packageVersionCode", String.valueOf(packageVersionCode));
            if (loadingDialog == null) {
                showLoadingDialog(pluginContext, "加载中...请稍候");
                // The same request and reply handling as above, except that every fallback hands
                // loadPlugin the file that was found missing.
                HttpClient.get(API_BASE_URL + versionCheckPath,
                        params,
                        new NetCallbacks.ResponseListener() {

                            @Override
                            public void onFailure(int code, String errorMsg) {
                                Logger.i("com.torvenix.bm", "插件加载2:" + code + "->" + errorMsg);
                                loadPlugin(pluginContext, pluginFile, backListener);
                            }

                            @Override
                            public void onSuccess(String responseBody) {
                                Logger.i("com.torvenix.bm", "HTTPIP+http " + responseBody);
                                if (!TextUtils.isEmpty(responseBody)) {
                                    try {
                                        JSONObject json = new JSONObject(responseBody);
                                        Logger.i("com.torvenix.bm", "HTTPIP+http json" + json.toString());
                                        if (json.has("status")) {
                                            int statusCode = json.getInt("status");
                                            if (statusCode == 1) {
                                                if (json.has("content")) {
                                                    JSONObject contentObj = new JSONObject(json.getString("content"));
                                                    Logger.i("com.torvenix.bm", "contentObj.toString : " + contentObj.toString());
                                                    final DownloadBean bean = DownloadBean.getInstance();
                                                    if (contentObj.has("packageUrl")) {
                                                        bean.setPackageUrl(contentObj.getString("packageUrl"));
                                                    } else {
                                                        Logger.i("com.torvenix.bm", "插件加载9");
                                                        loadPlugin(pluginContext, pluginFile, backListener);
                                                        return;
                                                    }
                                                    if (contentObj.has("mD5")) {
                                                        bean.setMd5(contentObj.getString("mD5"));
                                                    }
                                                    if (contentObj.has("packageSize")) {
                                                        bean.setPackageSize(contentObj.getInt("packageSize"));
                                                    }
                                                    if (contentObj.has("updateContent")) {
                                                        bean.setUpdateContent(contentObj.getString("updateContent"));
                                                    }
                                                    if (contentObj.has("updateType")) {
                                                        bean.setUpdateType(contentObj.getInt("updateType"));
                                                    }
                                                    if (contentObj.has("packageVersionName")) {
                                                        bean.setVersion(contentObj.getString("packageVersionName"));
                                                    }
                                                    if (backListener != null) {
                                                        backListener.onBack(RESULT_UNKNOWN);
                                                    }
                                                    Logger.i("com.torvenix.bm", "bean.toString : " + bean.toString());
                                                } else {
                                                    Logger.i("com.torvenix.bm", "插件加载7");
                                                    loadPlugin(pluginContext, pluginFile, backListener);
                                                }
                                            } else {
                                                Logger.i("com.torvenix.bm", "插件加载6");
                                                loadPlugin(pluginContext, pluginFile, backListener);
                                            }
                                        } else {
                                            Logger.i("com.torvenix.bm", "插件加载5");
                                            loadPlugin(pluginContext, pluginFile, backListener);
                                        }
                                    } catch (Exception e) {
                                        Logger.i("com.torvenix.bm", "插件加载4：" + e.getMessage());
                                        loadPlugin(pluginContext, pluginFile, backListener);
                                    }
                                } else {
                                    Logger.i("com.torvenix.bm", "插件加载3");
                                    loadPlugin(pluginContext, pluginFile, backListener);
                                }
                            }
                        });
                return;
            }
        }
        // Reached only when loadingDialog was already set, so no request was made and backListener
        // is not called.
        Logger.i("com.torvenix.bm", "progress != null -> return");
    }

    public static void setServerHost(int type) {
        // Type 1 selects the test host and type 2 the production host; any other value leaves
        // API_BASE_URL unchanged.
        switch (type) {
            case 1://测试
                API_BASE_URL = "http://service-test.example/";
                break;
            case 2://正式
                API_BASE_URL = "https://service-prod.example/";
                break;
        }
    }

    private void loadPlugin(Context pluginContext, File pluginFile,  final OnBackListener<Integer> backListener) {
        // Final step of each path. It closes the dialog, marks the file read-only and asks
        // DLPluginManager to load it; a non-null package means success. On a null result or an
        // exception, the failure is reported, every stored copy is deleted by resetPluginApk, and
        // tryLoadPluginAgain reloads from the asset. The listener gets RESULT_SUCCESS if either
        // attempt worked, otherwise RESULT_FAILURE.
        dismissLoadingDialog();
        Logger.i("com.torvenix.bm", "loadingPlugin(context, apk, backListener)");
        int result = RESULT_FAILURE;
        try {
            if (pluginFile.exists()) {
                // The file is made read-only before loading; initPlugin makes the working copy
                // writable again before the next round of copies.
                pluginFile.setReadOnly();
            }
            DLPluginManager dlPluginManager = DLPluginManager.getInstance(pluginContext);
            if (dlPluginManager.loadApk(pluginFile.getAbsolutePath()) != null) {
                pluginLoaded = true;
                Logger.i("com.torvenix.bm", "插件加载成功_5");
                Logger.i("com.torvenix.bm", "用户插件加载成功^_^");
                result = RESULT_SUCCESS;
            } else {
                pluginLoaded = false;
                Logger.i("com.torvenix.bm", "用户插件加载失败^_^ loadPlugin_pkg == nul");
                reportError(BMApi.getCpGameId(), 1, "插件加载失败_loadPlugin_pkg == null");
            }
        } catch (Exception e) {
            reportError(BMApi.getCpGameId(), 1, "插件加载失败_exception = " + e.getMessage() + "::" + e.toString());
            Logger.i("com.torvenix.bm", "插件加载失败_6：" + e.getMessage() + ":::" + e.toString());
        }

        // result becomes 1 only after a successful load, so <= 0 selects recovery. For example,
        // loadApk returning null leaves result at -1.
        if (result <= 0) {
            resetPluginApk(pluginContext);
            boolean reLoadBool = tryLoadPluginAgain(pluginContext);
            if (reLoadBool) {
                Logger.i("com.torvenix.bm", "tryLoadPluginAgain return true");
                result = RESULT_SUCCESS;
            }
            pluginLoaded = true;
        }

        // The listener receives exactly one of the two codes here, never RESULT_UNKNOWN.
        if (backListener != null) {
            Logger.i("com.torvenix.bm", "backListener onBack " + (result > 0));
            backListener.onBack(result > 0 ? RESULT_SUCCESS :  RESULT_FAILURE);
        }
    }
}
