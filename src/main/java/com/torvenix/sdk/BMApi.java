/*
 * Host-side entry point that loads a separately packaged plugin and forwards a game's login,
 * payment, logout and report calls to it. newInstance stores the context in a static field and
 * returns one shared instance. bmLogin280Dialog may ask for storage permission, then asks
 * PluginLoader to check the plugin version. proxyLogin then uses a loaded plugin, initializes one,
 * or downloads one with a fallback, before initPlugin configures it by reflection and
 * startLoginProxy opens the plugin's login activity. Payment and report calls use the static
 * context and proceed only when DLPluginManager already holds the plugin package, which they treat
 * as being signed in. Results come back through callbacks registered on the news manager classes,
 * and permission grants and privacy consent persist in SharedPreferences.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsLibManange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.SDKCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLIntent;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.utils.BmResourceUtils;

import hw.jokebm.BridgeNotifier;
import hw.jokebm.DownloadBean;
import hw.jokebm.PeriodicTicker;
import hw.jokebm.PermissionCallback;
import hw.jokebm.PermissionHelper;
import hw.jokebm.PluginLoader;
import hw.jokebm.PrivacyDialog;
import hw.jokebm.UpdateDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance fields (listener, timers, update dialog, ticker) belong to the single object from
 * newInstance. Context, game id and the download counter are static and shared by every call, so a
 * later newInstance call changes state that the existing instance also sees.
 */
public class BMApi {

    /**
     * Key under which DLPluginManager registers the loaded plugin. A null lookup for it is treated
     * in the report, pay and logout calls as "not signed in", and it is also the target package of
     * every DLIntent launched here.
     */
    public static final String pluginPkg = "com.torvenix.hw.pluginpaysdk";

    /**
     * Set and cleared only inside proxyLogin's update branch.
     */
    public UpdateDialog updateDialog;

    public static void hideFloatView() {
    }

    public static void showFloatView() {
    }

    /**
     * 注销
     */
    public static void logOut(Context context) {
        // There are two outcomes. Without a loaded plugin there is no plugin session to end, so
        // the method only writes two flags as true into the bmsdk_config preferences. With a
        // plugin it calls the plugin class's static no-argument logOut by reflection. A null
        // context only logs, and every exception is caught and logged, so the caller gets no sign
        // of failure.
        Log.i("com.torvenix.bm", "调用BmApi_logOut");
        if (context == null) {
            Log.i("com.torvenix.bm", "logOut:context==null");
        } else {
            if (DLPluginManager.getInstance(context).getPackage(pluginPkg) == null) {
                Log.i("com.torvenix.bm", "logOut:context，请先登录");
                try {
                    /**
                     * 清除登录标记
                     */
                    SharedPreferences bmsdkSp = context.getSharedPreferences("bmsdk_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = bmsdkSp.edit();
                    // Both keys go into one edit. apply() updates the in-memory values at once and
                    // writes to disk in the background, so the method does not wait on storage.
                    editor.putBoolean("login_no_auto", true);
                    editor.putBoolean("login_min_account_no_auto", true);
                    editor.apply();
                } catch (Exception e) {
                }

            } else {
                try {
                    // BmResourceUtils resolves the class inside the plugin package. A null result
                    // means the class was not found there, and that is logged rather than thrown.
                    Class cl = BmResourceUtils.getClass(DLPluginManager.getInstance(context).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
                    if (cl != null) {
                        Method mt = cl.getMethod("logOut");
                        // A null receiver works because the method is static. If the plugin's
                        // logOut were an instance method, Method.invoke would throw
                        // NullPointerException, which the generic catch below logs.
                        mt.invoke(null);
                        Log.i("com.torvenix.bm", "logOut clazz != null");
                    } else {
                        Log.i("com.torvenix.bm", "logOut clazz == null");
                    }
                } catch (NoSuchMethodException e) {
                    Log.e("com.torvenix.bm", "logOutNoSuchMethodException--" + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("com.torvenix.bm", "logOutNoSuchMethodException--" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * BM用户信息上报
     *
     * @param bundle 参数
     * @param bundle putString(USER_SEVER_ID,"");//角色所在服务器id
     *               putString(USER_SEVER_NAME,"");//角色所在服务器名称
     *               putString(USER_ROLEID,"");//角色id
     *               putString(USER_ROLE_NAME,"");//角色名称
     */
    public static void reportGameUserInfo(Bundle bundle) {

        // This depends on the static appContext, set by newInstance or proxyLogin, not on a
        // context argument; before either has run the call only logs. The bundle is passed
        // unchanged to the plugin's static reportGameUserInfo(Bundle), so it must carry the USER_*
        // keys listed in the doc comment.
        Log.i("com.torvenix.bm", "调用BmApi_reportGameUserInfo");
        if (appContext == null) {

            Log.i("com.torvenix.bm", "reportGameUserInfo:context==null");
        } else {
            if (DLPluginManager.getInstance(appContext).getPackage(pluginPkg) == null) {
                // With no plugin package the user sees a toast, and nothing is reported or kept
                // for a later attempt.
                Toast.makeText(appContext, "Please sign in to continue", Toast.LENGTH_SHORT).show();
                Log.i("com.torvenix.bm", "reportGameUserInfo:context，请先登录");
            } else {
                try {
                    Class cl = BmResourceUtils.getClass(DLPluginManager.getInstance(appContext).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
                    if (cl != null) {
                        Method mt = cl.getMethod("reportGameUserInfo", Bundle.class);
                        // The catch blocks below differ only in the log text, which shows which
                        // reflection stage failed. None of these exceptions reaches the caller.
                        mt.invoke(null, bundle);
                        Log.i("com.torvenix.bm", "reportServiceInfo clazz != null");
                    } else {
                        Log.i("com.torvenix.bm", "reportServiceInfo clazz == null");
                    }
                } catch (NoSuchMethodException e) {
                    Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("com.torvenix.bm", "Exception--" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * BM用户信息上报
     *
     * @param serviceCode
     */
    public static void reportServiceInfo(String serviceCode) {

        // This uses the same context gate, plugin check and reflection path as reportGameUserInfo,
        // but the plugin method takes a single String, so a null serviceCode is passed through as
        // null.
        Log.i("com.torvenix.bm", "调用BmApi_ReportServiceInfo");
        if (appContext == null) {

            Log.i("com.torvenix.bm", "reportServiceInfo:context==null");
        } else {
            if (DLPluginManager.getInstance(appContext).getPackage(pluginPkg) == null) {
                Toast.makeText(appContext, "Please sign in to continue", Toast.LENGTH_SHORT).show();
                Log.i("com.torvenix.bm", "reportServiceInfo:context，请先登录");
            } else {
                try {
                    Class cl = BmResourceUtils.getClass(DLPluginManager.getInstance(appContext).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
                    if (cl != null) {
                        Method mt = cl.getMethod("reportServiceInfo", String.class);
                        mt.invoke(null, serviceCode);
                        Log.i("com.torvenix.bm", "reportServiceInfo clazz != null");
                    } else {
                        Log.i("com.torvenix.bm", "reportServiceInfo clazz == null");
                    }
                } catch (NoSuchMethodException e) {
                    Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("com.torvenix.bm", "Exception--" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 权限标记
     */
    public static final String spPermissionFile = "host_sp_permission";
    public static final String permissionKey = "host_per_k";
    public static final String privacyKey = "host_privacy_k";

    /**
     * Created on first use from whichever context arrives first, and reused after that.
     * getPermission and savePermission share it, so both work on the host_sp_permission file.
     */
    public static SharedPreferences permissionPrefs;

    /**
     * Returns the stored flag for key, or false when it has never been saved. It is read with
     * permissionKey (storage grant recorded) in bmLogin280Dialog and with privacyKey (consent
     * recorded) in privacyAgreementDialog.
     */
    public static Boolean getPermission(Context context, String key) {
        try {
            if (permissionPrefs == null)
                permissionPrefs = context.getSharedPreferences(spPermissionFile, Context.MODE_PRIVATE);
            return permissionPrefs.getBoolean(key, false);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * A new ticker is created for each silent download in proxyLogin. It is stopped either on
     * reaching the tick limit in mSpeedHandler or in the download callback, whichever comes first.
     */
    public PeriodicTicker ticker;

    /**
     * Drives a fallback while a plugin download runs. Each MSG_TICK raises the static counter, and
     * when the counter reaches maxHttpAndDownloadApkTime the ticker stops and the plugin already
     * present is loaded instead of waiting for the download. Example with the limit 2: the counter
     * is reset to 0, the first tick makes it 1, and the second makes it 2 and starts the load. The
     * no-argument Handler constructor binds to the Looper of the thread that constructs BMApi, so
     * that thread must have one.
     */
    public Handler mSpeedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PeriodicTicker.MSG_TICK:
                    ++httpAndDownloadApkTime;
                    // Equality rather than >= makes the load fire once. After the download
                    // callback sets the counter to -100, a late tick cannot match.
                    if (httpAndDownloadApkTime == maxHttpAndDownloadApkTime) {
                        ticker.stop();
                        // This uses the static appContext and the listener field stored by
                        // proxyLogin, not values captured when the download began.
                        PluginLoader.getInstance().startLoadPlugin(appContext,  new OnBackListener<Integer>() {
                            @Override
                            public void onBack(Integer result) {
                                if (result == PluginLoader.RESULT_SUCCESS) {
                                    Log.i("com.torvenix.bm", "cp:mSpeedHandler" + cpGameId);
                                    // An empty path and md5 are passed here, unlike the fallback
                                    // after a failed download, which passes the download URL and
                                    // md5.
                                    initPlugin(appContext, cpGameId, "", "");

                                    onLoginCallback(listener, appContext);
                                } else {
                                    Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                    Toast.makeText(appContext, "Failed to load plugin", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ENABLE_RED_AND_WRITE is routed to the permission store under permissionKey, where
     * bmLogin280Dialog reads it; a stored true lets login skip the storage-permission request. Any
     * other type is stored in jokeSDKFile under enableJoke_ plus the number; for example, type 2
     * with false writes enableJoke_2 = false.
     */
    public static void enableJoke(Context context, int apiType, boolean isEnable) {
        if (apiType == ENABLE_RED_AND_WRITE) {
            savePermission(context, permissionKey, isEnable);
        } else {
            // Each type gets its own key in one file, so flags for different types do not
            // overwrite each other.
            SharedPreferences prefs = context.getSharedPreferences("jokeSDKFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enableJoke_" + apiType, isEnable);
            editor.apply();
        }
    }

    /**
     * Reads only the jokeSDKFile store and defaults to true, so a type never passed to enableJoke
     * reads as enabled.
     */
    public static boolean getEnableJoke(Context context, int apiType) {
        SharedPreferences bmsdkSp = context.getSharedPreferences("jokeSDKFile", Context.MODE_PRIVATE);
        return bmsdkSp.getBoolean("enableJoke_" + apiType, true);
    }

    /**
     * Writes through the same cached preferences object as getPermission. Exceptions are
     * swallowed, so a lost write shows only as the flag still reading false later.
     */
    public static void savePermission(Context context, String key, boolean value) {
        try {
            if (permissionPrefs == null)
                permissionPrefs = context.getSharedPreferences(spPermissionFile, Context.MODE_PRIVATE);
            permissionPrefs.edit().putBoolean(key, value).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Volatile, so the double-checked locking in newInstance hands other threads a fully
     * constructed instance.
     */
    public static volatile BMApi sInstance = null;
    /**
     * Kept on the instance so the tick handler, which has no listener argument, can complete a
     * login started by proxyLogin.
     */
    public BMLoginCallbackListener listener;
    /**
     * Also serves as proxyLogin's busy flag: while it is non-zero, further calls return at once.
     * The completion branches set it back to 0, so any new branch must also reset it or later
     * logins will be blocked. Its value is also the start point of the timing logs.
     */
    public long loginStartTime;
    /**
     * Static context shared by the report, pay and logout calls and the tick handler. It is
     * replaced by newInstance and again by every proxyLogin.
     */
    public static Context appContext;
    public static final String REMARK = "remark";
    public static final String PRODUCT_NAME = "productName";
    public static final String GAME_ORDER_NO = "gameOrderNo";
    public static final String TOTAL_AMOUNT = "totalAmount";
    public static final String USER_SEVER_ID = "serviceId";//角色所在服务器id
    public static final String STR_USER_SEVER_ID = "str_serviceId";//角色所在服务器id(字符串)
    public static final String USER_SEVER_NAME = "serviceName";//角色所在服务器名称
    public static final String USER_ROLEID = "roleId";//角色id
    public static final String USER_ROLE_NAME = "roleName";//角色名称
    /**
     * Assigned from hwCpGameID in newInstance and read back by getCpGameId for error reports.
     */
    public static int cpGameId;//商户id接入方的id
    public static final int ENABLE_APPLIST = 1;//是否开启新增安装应用列表采集
    public static final int ENABLE_MAC = 2;//是否开启MAC提取
    public static final int ENABLE_ANDROIDID = 3;//是否开启androidID
    public static final int ENABLE_RED_AND_WRITE = 4;//是否开启读写权限
    /**
     * Game id actually passed to the crash handler, the crash-log upload, the plugin's init and
     * the payment bundle.
     */
    public static int hwCpGameID = 100046;
    /**
     * Reset to 0 when a silent download starts, incremented once per tick by mSpeedHandler, and
     * set to -100 when the download finishes.
     */
    public static int httpAndDownloadApkTime = 0;//下载计时次数
    /**
     * With the value 2, the fallback load starts on the second tick.
     */
    public static int maxHttpAndDownloadApkTime = 2;//下载计时次数上限

    public static final String REPORT_GAME_USERID = "report_game_userId";//用户id
    public static final String REPORT_GAME_SERVICEID = "report_game_serviceid";//服务器id
    public static final String REPORT_GAME_ROLEID = "report_game_roleId";//角色id
    public static final String REPORT_GAME_ROLE = "report_game_role";//角色名称
    public static final String REPORT_GAME_LEVEL = "report_game_level";//玩家角色等级
    public static final String REPORT_GAME_SERVIER = "report_game_service";//服务器


    /**
     * Returns the value newInstance copied from hwCpGameID, or 0 before newInstance has run.
     */
    public static int getCpGameId() {
        return cpGameId;
    }

    //版本号
    public static final String hostVersionName = "2.9.9.1";

    /**
     * 初始化bm插件sdk
     *
     * @param context
     */
    public static BMApi newInstance(Context context, int cpGameId, final String listener) {
        // Each call overwrites appContext and cpGameId, installs the crash handler again and sets
        // PluginLoader.pluginLoaded to false, so the next proxyLogin takes the initPlugin path
        // even if a plugin was loaded earlier. Only the first call creates the object; later calls
        // return that same instance with its listener and timers unchanged.
        Log.i("com.torvenix.bm", "newInstance-listener:" + listener);

        appContext = context;
        BMApi.cpGameId = hwCpGameID;

        Log.i("com.torvenix.bm", "newInstance-listener:" + BMApi.cpGameId);
        MyCrashHandler.getInstance(hwCpGameID).init(context);
        PluginLoader.pluginLoaded = false;
        // Double-checked locking. The outer check avoids taking the lock once the instance exists,
        // and the inner one stops two threads that both saw null from each creating an object.
        if (sInstance == null) {
            synchronized (BMApi.class) {
                if (sInstance == null) {
                    sInstance = new BMApi();
                }
            }
        }

        return sInstance;
    }

    /**
     * 登录接口
     */
    public void bmLogin280Dialog(Context context, final BMLoginCallbackListener listener) {
        // Every path that continues calls PluginLoader.checkPluginVersion and starts proxyLogin
        // from its callback; the paths differ only in whether storage permission is asked first.
        // The request is made only when the app targets an SDK below 29 and no grant is recorded
        // under permissionKey.
        Log.i("com.torvenix.bm", "bmLogin280Dialog");
        // 29 is the fallback if the lookup throws, which sends the call down the branch that asks
        // for no permission.
        int targetSdkVersion = 29;
        try {
            targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        } catch (Exception e) {
        }

        OnBackListener<Boolean> checkCallback;
        // At target 29 and above, the storage permissions are not requested at all.
        if (targetSdkVersion >= 29) {
            Log.i("com.torvenix.bm", "bmLogin280Dialog 不请求权限");
            checkCallback = new OnBackListener<Boolean>() {
                @Override
                public void onBack(Boolean aBoolean) {
                    proxyLogin(context, listener);
                }
            };
        } else {
            // A stored true, from an earlier grant or from enableJoke with ENABLE_RED_AND_WRITE,
            // skips asking and falls through to the shared version check at the end.
            if (!BMApi.getPermission(context, permissionKey)) {
                // Here the system has already granted access but the flag is not yet stored. Login
                // proceeds without saving the flag, so this check is repeated on later calls.
                if (PermissionHelper.isGranted(context, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Log.i("com.torvenix.bm", "bmLogin280Dialog 已有权限");
                    PluginLoader.checkPluginVersion(context, new OnBackListener<Boolean>() {
                        @Override
                        public void onBack(Boolean aBoolean) {
                            proxyLogin(context, listener);
                        }
                    });
                    // In each continuing branch, the crash-log upload is started right after the
                    // version check is requested.
                    PluginLoader.uploadCrashLog(hwCpGameID);
                    Log.i("com.torvenix.bm", "已有权限");
                    return;
                }
                Log.i("com.torvenix.bm", "bmLogin280Dialog 申请权限");
                // The request needs an Activity. Both grant and denial lead to login, but only a
                // grant is stored, so a user who denied is asked again on the next call.
                if (context instanceof Activity) {
                    PermissionHelper.requestPermissions((Activity) context)
                            .permissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                            .callback(new PermissionCallback() {
                                @Override
                                public void onGranted(List<String> grantedPermissions, boolean all) {
                                    BMApi.savePermission(context, permissionKey, true);
                                    PluginLoader.checkPluginVersion(context, new OnBackListener<Boolean>() {
                                        @Override
                                        public void onBack(Boolean aBoolean) {
                                            proxyLogin(context, listener);
                                        }
                                    });
                                    PluginLoader.uploadCrashLog(hwCpGameID);
                                }

                                @Override
                                public void onDenied(List<String> deniedPermissions, boolean never) {
                                    // Denial does not block login; it only leaves the stored flag
                                    // false.
                                    PluginLoader.checkPluginVersion(context, new OnBackListener<Boolean>() {
                                        @Override
                                        public void onBack(Boolean aBoolean) {
                                            proxyLogin(context, listener);
                                        }
                                    });
                                    PluginLoader.uploadCrashLog(hwCpGameID);
                                    Log.i("com.torvenix.bm", "得到权限");
                                }
                            });
                    return;
                }
                // With a non-Activity context and no stored grant, the method stops here and
                // proxyLogin is never reached, so the listener gets no callback.
                Toast.makeText(context, "context 需要传Activity的", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.i("com.torvenix.bm", "bmLogin280Dialog 拒绝请求权限");
            checkCallback = new OnBackListener<Boolean>() {
                @Override
                public void onBack(Boolean aBoolean) {
                    proxyLogin(context, listener);
                }
            };
        }
        // Reached from the target-29 branch and from the stored-grant branch; both use a callback
        // that calls proxyLogin.
        PluginLoader.checkPluginVersion(context, checkCallback);
        PluginLoader.uploadCrashLog(hwCpGameID);
        Log.i("com.torvenix.bm", "已有权限 ");
    }


    /**
     * PluginLoader leads to one of four outcomes. If the plugin is already loaded, login starts at
     * once. If initPlugin succeeds, the plugin is configured and login starts. On RESULT_UNKNOWN a
     * package is fetched, either after a user prompt (update type 1) or silently with a tick-based
     * fallback. Any other result resets loginStartTime and shows a toast without calling the
     * listener.
     */
    private void proxyLogin(final Context context, final BMLoginCallbackListener listener) {
        Log.i("com.torvenix.bm", "bmProxyLogin()");
        // Blocks overlapping logins; a second call while one is running simply returns.
        if (loginStartTime != 0) {
            Log.i("com.torvenix.bm", "bmProxyLogin() 正在调用登录中");
            return;
        }
        // Replaces the static context with the login context, which the later report and pay calls
        // then use.
        appContext = context;

        this.listener = listener;
        loginStartTime = System.currentTimeMillis();
        Log.i("com.torvenix.bm", "httpStartTime:" + loginStartTime);

        if (PluginLoader.pluginLoaded) {
            Log.i("com.torvenix.bm", "bmProxyLogin() isFirstLoadPlugin true");
            loginStartTime = 0;
            onLoginCallback(listener, context);
        } else {
            Log.i("com.torvenix.bm", "bmProxyLogin() isFirstLoadPlugin false");
            PluginLoader.getInstance().initPlugin(context,  new OnBackListener<Integer>() {
                @Override
                public void onBack(Integer result) {
                    Log.i("com.torvenix.bm", "myApp.initPlugin onBack " + result);
                    if (result == PluginLoader.RESULT_SUCCESS) {
                        loginStartTime = 0;

                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                        initPlugin(context, cpGameId, "", "");

                        onLoginCallback(listener, context);
                    } else {
                        // RESULT_UNKNOWN is the only result that leads to fetching a package;
                        // every other failure goes to the final else.
                        if (result == PluginLoader.RESULT_UNKNOWN) {
                            // Update type 1 asks the user first. Only one UpdateDialog may exist
                            // at a time, and updateDialog is cleared when it answers.
                            if (DownloadBean.getInstance().getUpdateType() == 1) {
                                if (updateDialog != null) {
                                    return;
                                }
                                // The dialog's answer clears loginStartTime before any load
                                // starts, so a new login can begin while the chosen load is still
                                // running.
                                updateDialog = new UpdateDialog(context, new OnBackListener<Boolean>() {
                                    @Override
                                    public void onBack(Boolean isForceUpdate) {
                                        loginStartTime = 0;
                                        updateDialog = null;
                                        // A forced update downloads the package with true as the
                                        // last argument. Otherwise the currently available plugin
                                        // is loaded, and the download URL and md5 are handed to
                                        // initPlugin.
                                        if (isForceUpdate) {
                                            PluginLoader.getInstance().downloadPlugin(DownloadBean.getInstance().getPackageUrl(), DownloadBean.getInstance().getMd5(), context, new OnBackListener<Integer>() {
                                                @Override
                                                public void onBack(Integer result) {
                                                    if (result == PluginLoader.RESULT_SUCCESS) {
                                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);

                                                        initPlugin(context, cpGameId, "", "");

                                                        onLoginCallback(listener, context);
                                                    } else {
                                                        Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                                        Toast.makeText(context, "Failed to load plugin", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, true);
                                        } else {
                                            PluginLoader.getInstance().startLoadPlugin(context, new OnBackListener<Integer>() {
                                                @Override
                                                public void onBack(Integer result) {
                                                    if (result == PluginLoader.RESULT_SUCCESS) {

                                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                        initPlugin(context, cpGameId, DownloadBean.getInstance().getPackageUrl(), DownloadBean.getInstance().getMd5());

                                                        onLoginCallback(listener, context);
                                                    } else {
                                                        Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                        Toast.makeText(context, "Failed to load plugin", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                                updateDialog.show();
                            } else {
                                // In the silent path the download and a ticker start together. The
                                // ticker lets mSpeedHandler load the existing plugin after
                                // maxHttpAndDownloadApkTime ticks while the download keeps
                                // running.
                                downloadStartTime = System.currentTimeMillis();
                                ticker = new PeriodicTicker(mSpeedHandler);
                                httpAndDownloadApkTime = 0;
                                ticker.start();
                                Log.i("com.torvenix.bm", "downloadAppStartTime:" + downloadStartTime);
                                // Time from login start to download start; for example,
                                // loginStartTime 1000 and downloadStartTime 2200 log 1200 ms.
                                long httpTime = downloadStartTime - loginStartTime;
                                Log.i("com.torvenix.bm", "网络请求时间：" + httpTime + " ms");
                                PluginLoader.getInstance().downloadPlugin(DownloadBean.getInstance().getPackageUrl(), DownloadBean.getInstance().getMd5(), context, new OnBackListener<Integer>() {
                                    @Override
                                    public void onBack(Integer result) {
                                        Log.i("com.torvenix.bm", "myApp.downloadApk onBack " + result);
                                        downloadEndTime = System.currentTimeMillis();
                                        Log.i("com.torvenix.bm", "downloadAppEndTime:" + downloadEndTime);

                                        long httpPluginTime = downloadEndTime - loginStartTime;
                                        Log.i("com.torvenix.bm", "网络请求时间+下载包的总时间：" + httpPluginTime + "ms");

                                        // Download time alone; for example, a start of 2200 and an
                                        // end of 5200 give 3000 ms.
                                        long downloadPluginTime = downloadEndTime - downloadStartTime;
                                        Log.i("com.torvenix.bm", "下载包的时间：" + downloadPluginTime + "ms");
                                        // Clears the busy flag and parks the counter at -100, far
                                        // below the limit of 2, so a tick already queued cannot
                                        // start the fallback load.
                                        loginStartTime = 0;
                                        httpAndDownloadApkTime = -100;
                                        if (ticker != null) {
                                            ticker.stop();
                                        }

                                        if (result == PluginLoader.RESULT_SUCCESS) {

                                            Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                            initPlugin(context, cpGameId, "", "");

                                            onLoginCallback(listener, context);
                                        } else {
                                            // When the download fails, whatever plugin is present
                                            // is loaded instead, with the package URL passed as
                                            // initPlugin's localPath.
                                            PluginLoader.getInstance().startLoadPlugin(context, new OnBackListener<Integer>() {
                                                @Override
                                                public void onBack(Integer result) {
                                                    if (result == PluginLoader.RESULT_SUCCESS) {

                                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                        initPlugin(context, cpGameId, DownloadBean.getInstance().getPackageUrl(), DownloadBean.getInstance().getMd5());

                                                        onLoginCallback(listener, context);
                                                    } else {
                                                        Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                        Toast.makeText(context, "Failed to load plugin", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }, false);
                            }

                        } else {
                            loginStartTime = 0;
                            Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                            Toast.makeText(context, "Failed to load plugin", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Wall-clock marks for the silent download, used only in the timing logs.
     */
    public long downloadStartTime;
    public long downloadEndTime;


    /**
     * Every successful load branch and the tick handler reach startLoginProxy through this method;
     * it adds only a log line.
     */
    private void onLoginCallback(BMLoginCallbackListener listener, Context context) {

        Log.i("com.torvenix.bm", "login280ProxyCallBack()");
        startLoginProxy(context, listener);
    }

    /**
     * Registers the login result callback with BmNews280Manange before launching the plugin login
     * activity, so the callback is in place when that activity reports. Only status 256 with
     * BmNewInfoEntity content reaches the listener; other statuses, other content or a null
     * listener produce no callback.
     */
    private void startLoginProxy(Context context, BMLoginCallbackListener listener) {
        Log.i("com.torvenix.bm", "login280Proxy()");
        // Cleared here as well because the tick-handler path arrives while loginStartTime is still
        // set from proxyLogin.
        loginStartTime = 0;
        BmNews280Manange.logininit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "login280:" + o.getStatus());
                    if (o.getStatus() == 256) {
                        Object o1 = o.getContent();
                        if (o1 instanceof BmNewInfoEntity) {

                            BmNewInfoEntity entity = (BmNewInfoEntity) o1;
                            String playerCode = entity.getBmCode();
                            int uid = entity.getUuid();
                            boolean isAuth = entity.isAuth();
                            String birthday = entity.getBirthday();
                            if (listener != null) {
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + uid + "&&" + isAuth + "&&" + birthday);
                                // The keys and types in this bundle are what the game receives:
                                // the uid is stored as an int, isAuthenticated as a boolean, and
                                // the code and birthday as Strings.
                                Bundle bundle = new Bundle();
                                bundle.putString("com.torvenix.sdk.code", playerCode);
                                bundle.putBoolean("isAuthenticated", isAuth);
                                bundle.putInt("com.torvenix.sdk.UID", uid);
                                bundle.putString("birthday", birthday);
                                listener.onLoginSuccess(bundle);
                                // Called only after a login result has been delivered to a
                                // non-null listener.
                                BridgeNotifier.notifyIfAvailable();
                            }

                        }
                    }
                }
            }
        });
        Log.i("com.torvenix.bm", "login280Proxy()->startPluginActivity");
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty");
        intent.putExtra("isAutoLogin", true);
        int result = DLPluginManager.getInstance(context)
                .startPluginActivity(context, intent);

        // A non-zero start result is reported with error type 1, and the error dialog then offers
        // only exiting.
        if (result != 0) {
            Log.i("com.torvenix.bm", "START_RESULT error = " + result);
            PluginLoader.reportError(getCpGameId(), 1, "BmApi login280Proxy startPluginActivity error = " + result);
            showErrorDialog(context);
        }
    }

    /**
     * A null context returns without resetting anything. Otherwise PluginLoader.resetPluginApk
     * runs before the dialog appears, so the reset happens whether or not the user presses the
     * button. The only button ends the process with System.exit(0); an AlertDialog is cancelable
     * by default, so dismissing it with back leaves the game running.
     */
    private void showErrorDialog(Context context) {
        if (context == null)
            return;

        PluginLoader.resetPluginApk(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Error")
                .setMessage("Something went wrong. Please try restarting the game.")
                .setPositiveButton("Exit Game", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 切换账号
     */
    public static void bmAccountSwitch280(BMSwitchAccountCallBackListener bmSwitchAccountCallBackListener) {
        // Only registers the listener with BmNews280Manange. It checks neither appContext nor
        // whether the plugin is loaded.
        Log.i("com.torvenix.bm", "初始化切换账号bmAccountSwitch280");
        BmNews280Manange.switchAccountInit(bmSwitchAccountCallBackListener);
    }

    /**
     * 支付
     */
    public static void bmPay280Activity(final Bundle bundle, final BMPaymentCallbackListener callback) {

        // Checks run in this order: appContext exists, the plugin package is loaded, the product
        // name has 1 to 64 characters, the total amount is not negative, the order number has 1 to
        // 100 characters and the role name has 1 to 80. The first failure shows a toast (or only
        // logs for a null context) and returns without calling the callback. The bundle must not
        // be null, since it is read without a check.
        if (appContext == null) {
            Log.i("com.torvenix.bm", "bmPay280Activity:context==null");
            return;
        }
        if (DLPluginManager.getInstance(appContext).getPackage(pluginPkg) == null) {
            Toast.makeText(appContext, "Please sign in to continue", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("com.torvenix.bm", "bmPay280Activity()");
        final String productName = bundle.getString(PRODUCT_NAME);
        if (TextUtils.isEmpty(productName) || productName.length() > 64) {
            Toast.makeText(appContext, "Product name must be 1–[X] characters", Toast.LENGTH_SHORT).show();
            return;
        }
        // Bundle.getLong returns 0 for a missing key and for a value stored with putInt, so either
        // case passes this check as an amount of 0.
        final long totalAmount = bundle.getLong(TOTAL_AMOUNT);
        if (totalAmount < 0) {
            Toast.makeText(appContext, "Price cannot be negative", Toast.LENGTH_SHORT).show();
            return;
        }
        final String gameOrderNo = bundle.getString(GAME_ORDER_NO);
        if (TextUtils.isEmpty(gameOrderNo) || gameOrderNo.length() > 100) {
            Toast.makeText(appContext, "Order ID must be 1–[X] characters", Toast.LENGTH_SHORT).show();
            return;
        }
        final String roleName = bundle.getString(USER_ROLE_NAME);
        if (TextUtils.isEmpty(roleName) || roleName.length() > 80) {
            Toast.makeText(appContext, "Character name must be 1–[X] chars", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.w("bm_order_", "gameOrderNo:" + gameOrderNo + " , productName:" + productName + " , totalAmount:" + totalAmount + " , roleName:" + roleName);
        // The caller's bundle is changed in place: cpGameId and pay_env are added before it goes
        // to the plugin.
        bundle.putInt("cpGameId", hwCpGameID);

        Log.w("com.torvenix.bm", "cpGameId:" + hwCpGameID);
        // pay_env ends up 2 when hostmain's neturl flag is true, and 1 when the flag is false or
        // missing; both branches overwrite the initial value.
        int payEnv = 2;
        SharedPreferences hostMainSp = appContext.getSharedPreferences("hostmain", Context.MODE_PRIVATE);
        boolean is_mode = hostMainSp.getBoolean("neturl", false);
        if (is_mode) {
            payEnv = 2;
        } else {
            payEnv = 1;
        }
        bundle.putInt("pay_env", payEnv);
        // Registered before PayActivity starts. Only status 512 with a BmPayEntity is handled:
        // code 0 calls onPaymentSuccess, -1 calls onPaymentError, and -400 calls onPayCancel with
        // just the order number. Any other code, or a null callback, produces no call.
        BmNewsManange.payInit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                    if (o.getStatus() == 512) {
                        Object o1 = o.getContent();
                        if (o1 instanceof BmPayEntity) {
                            BmPayEntity bmPayEntity = (BmPayEntity) o1;
                            int code = bmPayEntity.getCode();
                            String orderNum = bmPayEntity.getOrderNum();
                            String msg = bmPayEntity.getMsg();
                            Log.i("com.torvenix.bm", "openBmLoginDialog:" + code + ":" + orderNum + ":" + msg);
                            if (callback != null) {
                                if (code == 0) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                    callback.onPaymentSuccess(code, msg, orderNum);
                                } else if (code == -1) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                    callback.onPaymentError(code, msg, orderNum);
                                } else if (code == -400) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                    callback.onPayCancel(orderNum);
                                }
                            }
                        }
                    }
                }
            }
        });
        Log.i("com.torvenix.bm", "PayActivity()");


        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.paysdk.PayActivity");
        // The modified bundle travels to the plugin inside the intent under the paysdk extra.
        intent.putExtra("paysdk", bundle);
        DLPluginManager.getInstance(appContext).startPluginActivity(appContext, intent);
    }

    /**
     * A stored consent answers true at once, with no dialog. Otherwise consent is saved only when
     * the user agrees, so a refusal means the user is asked again next time; listener must not be
     * null. When the context is not a live Activity, a toast is shown and the listener is never
     * called.
     */
    public static void privacyAgreementDialog(Context context, BMPrivacyAgreementCallbackListener listener) {
        if (BMApi.getPermission(context, privacyKey)) {
            listener.privacyAgreement(true);
        } else {

            Dialog privacyDialog = new PrivacyDialog(context, new OnBackListener<Boolean>() {
                @Override
                public void onBack(Boolean agree) {
                    listener.privacyAgreement(agree);
                    if (agree) {
                        BMApi.savePermission(context, privacyKey, true);
                    }
                }
            });
            // The finishing and destroyed checks matter because showing a dialog on such an
            // activity fails with a bad window token.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    privacyDialog.show();
                } else {
                    Toast.makeText(context, "Failed to load Privacy Policy", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "Failed to load Privacy Policy", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers a callback that only logs when the result is a BaseEntity with status 1; the
     * result is not used for anything else.
     */
    public static void initJiaLib() {
        BmNewsLibManange.setJiaLibInIt(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object o) {
                if (o != null) {
                    if (o instanceof BaseEntity) {
                        BaseEntity entity = (BaseEntity) o;
                        if (entity.getStatus() == 1) {
                            Log.i("com.torvenix.bm", "JiaLib entity.getStatus() == 1");
                        }
                    }
                }
            }
        });
    }

    /**
     * Configures the loaded plugin by reflection and then records the screen orientation in
     * DLPluginManager. It creates an instance of the plugin class, which needs an accessible
     * no-argument constructor. It calls the five-argument init that takes a Map holding md5 and
     * host_version_name; if the plugin lacks that method, the four-argument init without the map
     * is tried. Both forms receive hwCpGameID and hostmain's neturl flag.
     */
    public static void initPlugin(Context context, int cpGameId, String localPath, String md5) {
        Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin():" + hwCpGameID);
        try {
            Class cl = BmResourceUtils.getClass(DLPluginManager.getInstance(context).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (cl != null) {
                Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin clazz != null");

                SharedPreferences hostMainSp = context.getSharedPreferences("hostmain", Context.MODE_PRIVATE);
                boolean is_mode = hostMainSp.getBoolean("neturl", false);

                // Class.newInstance rethrows any exception from the constructor, including checked
                // ones, so a constructor that throws ends in the catch blocks below.
                Object obj = cl.newInstance();
                try {
                    Method mt = cl.getMethod("init", Context.class, int.class, String.class, Map.class, boolean.class);
                    Map<String, String> map = new HashMap<>();
                    map.put("md5", md5);
                    map.put("host_version_name", hostVersionName);
                    mt.invoke(obj, context, hwCpGameID, localPath, map, is_mode);
                } catch (NoSuchMethodException e) {
                    Log.e("com.torvenix.bm", "BmPluginInIt init NoSuchMethodException--" + e.toString());
                    Method mt = cl.getMethod("init", Context.class, int.class, String.class, boolean.class);
                    mt.invoke(obj, context, hwCpGameID, localPath, is_mode);
                }
            } else {
                Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin clazz == null");
            }

            //旋转方向
            Display disp = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point p = new Point();
            disp.getSize(p);
            // Landscape means width greater than height. A 2340 by 1080 display calls
            // setVer(false); a square or portrait size calls setVer(true).
            if (p.x > p.y) {
                DLPluginManager.getInstance(context).setVer(false);
            } else {
                DLPluginManager.getInstance(context).setVer(true);
            }
            Log.i("com.torvenix.bm", "BmPluginInIt->success");
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            Log.e("com.torvenix.bm", "InstantiationException--" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "Exception--" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * On destroy, logOut either calls the plugin's logOut or, with no plugin loaded, writes the
     * two auto-login flags.
     */
    public void onDestroy() {
        if (appContext != null) {
            logOut(appContext);
        }

    }

}
