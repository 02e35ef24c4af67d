/*
 * Application subclass that starts process-wide services (image loader, IM SDK, crash reporting,
 * sync manager, connectivity receiver) and drives login and logout against the app server. Login
 * runs in LoginTask: the network call runs off the main thread, and any exception is pushed
 * through publishProgress, so onProgressUpdate marks the task cancelled and reports failure before
 * onPostExecute branches on the result code. Logged-in state lives in the GroupManager singleton,
 * and getCurrentUser reloads it from SystemUserDao when it is missing or invalid. Logout calls the
 * server, then clear wipes the IM login, session, stored credentials and open activities before
 * opening LoginActivity.
 */
package com.elneto.bureau;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.PointCutEnum;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.wxlib.util.SysUtil;
import com.elneto.bureau.activity.LoginActivity;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.AppContext;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.BureauInfo;
import com.elneto.bureau.bean.Message;
import com.elneto.bureau.bean.Session;
import com.elneto.bureau.bean.UserInfo;
import com.elneto.bureau.bean.Users;
import com.elneto.bureau.chat.CoustomYWChat;
import com.elneto.bureau.chat.NotificationInitSampleHelper;
import com.elneto.bureau.chat.YWSDKGlobalConfigSample;
import com.elneto.bureau.db.SyncManager;
import com.elneto.bureau.db.SystemUserDao;
import com.elneto.bureau.receiver.ConnectionChangeReceiver;
import com.elneto.bureau.utils.ActivityCollector;
import com.elneto.bureau.utils.CryptoUtils;
import com.elneto.bureau.utils.GetEinfo;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupApplication extends AppContext {

    /**
     * Name of the private SharedPreferences file holding the last login phone under "uid" and the
     * encoded password under "pwd"; clear empties the whole file.
     */
    public static final String PREFERENCE_NAME = "group_private";
    /**
     * Key passed to CryptoUtils.encode when saveUserPerferences stores the password.
     */
    public static final String CRYPTO_KEY = "YOUR_CRYPTO_KEY";
    private static final String TAG = "Application";
    // 未登录
    public static final String UNLOGIN = "10031";
    /**
     * Compared with Result.getCode() in handleLoginResult: LOGIN_SUCCESS and LOGIN_FIRST_TIME each
     * select a branch, and any other code goes to onLoginAppServerFailed.
     */
    public static final String LOGIN_SUCCESS = "10018";
    public static final String GET_NURSERY_OK = "20004";
    public static final String DELETE_OK = "32022";
    public static final String LOGIN_FIRST_TIME = "10050";
    /**
     * App id handed to CrashReport.initCrashReport in onCreate.
     */
    public static final String BUGLY_APPID = "YOUR_BUGLY_APP_ID";
    List<Message> mMessages = new ArrayList<>();
    LoginTask mLoginTask;
    /**
     * setUsers stores the given list reference as is.
     */
    private List<Users> users = new ArrayList<>();
    private UserInfo.UserList mUserList = new UserInfo.UserList();
    private Users.UsersList mUsersList = new Users.UsersList();
    /**
     * Assigned in onCreate, so getInstance returns null until the Application has been created.
     */
    private static GroupApplication instance;
    /**
     * Computed once when the class is loaded, and IMAGE_DIR and AUDIO_DIR are built from it at the
     * same moment.
     */
    public static String sdPath = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * The same object as instance, held as a plain Context for callers that only need one.
     */
    public static Context applicationContext;
    /**
     * Kept so the receiver registered in onCreate can be reached through getMyReceiver.
     */
    private ConnectionChangeReceiver myReceiver;
    /**
     * Device info string read once in onCreate and sent with each login request in requestLogin.
     */
    private static String einfo;
    /**
     * Bureau feature flags copied from the server's bureau info only on a LOGIN_SUCCESS reply;
     * they stay false until then.
     */
    private boolean showEmail;
    private boolean openArea;
    private boolean showSensitive;
    private boolean openRecruit;
    /**
     * Static, so one IM kit is shared process-wide; loginYunWangIM sets it, and
     * addConnectionListener and logoutYWIM skip their work while it is null.
     */
    private static YWIMKit mIMKit;
    /**
     * Unread flag taken from the bureau info on a successful login.
     */
    private boolean unRead;

    /**
     * Name of the SharedPreferences file mapping a phone number to its Wi-Fi upload choice; a
     * phone with no entry reads as true.
     */
    public static String WIFI_UPLOAD = "upload_wifi";
    /**
     * In-memory copy of the stored choice, filled by getWIFISetting after login.
     */
    private boolean wifiUpload;
    /**
     * Both paths end with a slash so a file name can be appended directly.
     */
    public static String IMAGE_DIR = sdPath + "/group/images/";
    public static String AUDIO_DIR = sdPath + "/group/audios/";


    public boolean isUnRead() {
        return unRead;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    /**
     * Writes the static field, so the kit becomes visible to every caller of getIMKit.
     */
    public void setIMKit(YWIMKit mImKit) {
        this.mIMKit = mImKit;
    }

    public YWIMKit getIMKit() {
        return mIMKit;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static context and instance are set first so that anything called below that uses
        // getInstance or applicationContext finds them.
        applicationContext = this;
        instance = this;
        initImageLoader(getApplicationContext());
        // Read once here; each later login sends this same value.
        einfo = GetEinfo.getEinfo(applicationContext);
        // Throwable is caught so an error during IM setup still lets crash reporting, sync and
        // receiver registration below run.
        try {
            initYWIM();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // bugly
        CrashReport.initCrashReport(this, BUGLY_APPID, true);
        initImageLoader(getApplicationContext());

        // SyncManager is initialised with both the context and this application before start() is
        // called on its instance.
        SyncManager.init(getApplicationContext(),this);
        SyncManager.getInstance().start();
        // Listens for the system connectivity broadcast for as long as the receiver stays
        // registered.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver();
        registerReceiver(myReceiver, filter);
    }

    private void initYWIM() {
        // The advice classes are bound before YWAPI.init, and the init call itself runs only in
        // processes other than the SDK's TCMS service process.
        initCustom();
        SysUtil.setApplication(this);
        if (!SysUtil.isTCMSServiceProcess(this)) {
            YWAPI.init(this, BuildConfig.YW_APP_KEY);
        }
    }

    //实现的接口，监听连接状态，并进行相应的处理
    private void addConnectionListener() {
        // Reconnecting and reconnected events are ignored; only a disconnect with code -3 reacts,
        // by starting Main with the boolean extra "conflict" set to true.
        IYWConnectionListener connectionListener = new IYWConnectionListener() {
            @Override
            public void onReConnecting() {
            }

            @Override
            public void onReConnected() {
            }

            @Override
            public void onDisconnect(int code, String info) {
                if (code == -3) {
                    Log.e("onDisconnect: ", "onDisconnect " + code);
                    Intent intent = new Intent(GroupApplication.this, Main.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from the
                    // Application context rather than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("conflict",true);
                    startActivity(intent);
                }
            }
        };
        // Registered only when an IM kit exists; loginYunWangIM sets the kit just before calling
        // this method.
        if(mIMKit != null)
            mIMKit.getIMCore().addConnectionListener(connectionListener);
    }

    /**
     * Callbacks for login(): onFirstLogin and onLoginSuccess follow the two accepted result codes,
     * onLoginAppServerFailed carries any other server code and message, and onFailed reports an
     * exception, with code "" when the request threw and "-1" when handling the reply threw.
     */
    public interface LoginCompletedListener {

        void onFirstLogin();
        void onLoginSuccess(String newPhone);
        void onLoginAppServerFailed(String newPhone, String errorcode, String errorDes);
        void onFailed(String newPhone, String errorcode, String errorDes);

    }

    /**
     * Callbacks for loginYunWangIM; within this class only onLoginYWProgress and onLoginYWFailed
     * are invoked, while SDK success is only logged.
     */
    public interface LoginYWIMListener{
        public void onLoginSuccess(String newPhone);
        public void onFailed(String newPhone, String errorDes);

        /**
         * 进度回调
         * @param progress 进度
         * @param info 进度信息，例如登录中
         */
        public void onLoginYWProgress(int progress, String info);
        /**
         * 登录错误
         * @param errCode 错误码
         * @param errDes 错误信息
         */
        public void onLoginYWFailed(int errCode, String errDes);
    }

    /**
     * Static so it can run before YWAPI.init; each call maps an SDK pointcut to the class that
     * customises it: the chat screen UI, notifications and global SDK settings.
     */
    public static void initCustom() {
        AdviceBinder.bindAdvice(PointCutEnum.CHATTING_FRAGMENT_UI_POINTCUT, CoustomYWChat.class);
        AdviceBinder.bindAdvice(PointCutEnum.NOTIFICATION_POINTCUT, NotificationInitSampleHelper.class);
        AdviceBinder.bindAdvice(PointCutEnum.YWSDK_GLOBAL_CONFIG_POINTCUT, YWSDKGlobalConfigSample.class);
    }

    public boolean isShowEmail() {
        return showEmail;
    }

    public void setShowEmail(boolean showEmail) {
        this.showEmail = showEmail;
    }

    public boolean isOpenArea() {
        return openArea;
    }

    public void setOpenArea(boolean openArea) {
        this.openArea = openArea;
    }

    public boolean isShowSensitive() {
        return showSensitive;
    }

    public void setShowSensitive(boolean showSensitive) {
        this.showSensitive = showSensitive;
    }

    public boolean isOpenRecruit() {
        return openRecruit;
    }

    public void setOpenRecruit(boolean openRecruit) {
        this.openRecruit = openRecruit;
    }

    public ConnectionChangeReceiver getMyReceiver(){
        return myReceiver;
    }

    /**
     * The session and user accessors below all go through this singleton instead of keeping that
     * state in the application.
     */
    public GroupManager manager() {
        return GroupManager.getInstance();
    }

    public static GroupApplication getInstance() {
        return instance;
    }

    /**
     * Reads the login flag from the session held by GroupManager.
     */
    public boolean isLogined() {
        return getSession().isLogined();

    }

    public void setSid(String sid) {
        getSession().setSid(sid);

    }

    /**
     * getCurrentUser may first reload the user from the database, so this call can touch storage.
     */
    public String getUid() {
        return getCurrentUser().getId();
    }

    /**
     * Parses the server JSON into UserInfo and makes it the current user in GroupManager; parse
     * errors reach the caller as exceptions.
     */
    public UserInfo setUser(JSONObject jo) throws Exception {
        UserInfo userInfo = UserInfo.parse(this, jo);
        manager().setUser(userInfo);
        return userInfo;
    }

    /**
     * Null is ignored; otherwise the user and the current session are written through
     * SystemUserDao as the active system user, the record that reloadSysUser later reads back.
     */
    public void saveSysData(UserInfo userdata) {
        if (userdata != null) {
            new SystemUserDao(this).setCurrentSystemUser(
                    this,
                    userdata,
                    getSession());
        }
    }

    /**
     * Saves whatever user GroupManager currently holds, and does nothing when it holds none.
     */
    public void saveSysData() {
        if (manager().getUser() != null)
            saveSysData(manager().getUser());
    }

    public void setWifiUpload(boolean wifiUpload) {
        this.wifiUpload = wifiUpload;
    }

    /**
     * Reads straight from preferences rather than from the wifiUpload field; a phone with no
     * stored choice yields true.
     */
    public boolean getWifiUpload(String phone) {
        return getSharedPreferences(WIFI_UPLOAD,Context.MODE_PRIVATE).getBoolean(phone,true);
    }

    /**
     * The password is stored encoded with CRYPTO_KEY, and commit writes synchronously, so both
     * values are on disk before the login flow continues.
     */
    public void saveUserPerferences(String phone, String password) {
        getSharedPreferences(GroupApplication.PREFERENCE_NAME,
                MODE_PRIVATE)
                .edit()
                .putString("uid", phone)
                .putString(
                        "pwd",
                        CryptoUtils.encode(GroupApplication.CRYPTO_KEY,
                                password)).commit();
    }

    public String getHxPwd() {
        return getCurrentUser().getHXPwd();
    }

    public List<Users> getUsers() {
        return users;
    }

    public void setUsers(List<Users> users) {
        this.users = users;
    }

    public void setmUsersList(Users.UsersList mUsersList) {
        this.mUsersList = mUsersList;
    }

    public BureauInfo getBureauInfo() {
        return getCurrentUser().getBureau();
    }

    /**
     * Goes through getCurrentUser, so the same reload from the database can happen first.
     */
    public String getBureauId() {
        return getBureauInfo().getBureauId();
    }

    /**
     * A null listener is rejected up front because every outcome is reported only through it; each
     * call creates a new LoginTask, and mLoginTask keeps the latest one.
     */
    public void login(String phone, String password,
                      LoginCompletedListener listener) throws Exception {
        if (listener == null) {
            throw new Exception("listener is null");
        }
        mLoginTask = new LoginTask(phone, password, listener);
        // The request runs on AsyncTask's background thread, and the listener is called later on
        // the main thread from onProgressUpdate or onPostExecute.
        mLoginTask.execute(new Void[0]);
    }

    public void clear(String newPhone) {

        // logoutYWIM skips the IM logout when mIMKit was never set by loginYunWangIM or
        // setIMKit.
        SDKLogout();
        // Session and user are cleared in memory, then the stored phone and encoded password are
        // removed, then every activity tracked by ActivityCollector is finished.
        manager().logout();
        getSharedPreferences(GroupApplication.PREFERENCE_NAME, MODE_PRIVATE).edit()
                .clear().commit();
        ActivityCollector.finishAll();

        Class<?> activity = LoginActivity.class;
        Intent intent = new Intent(this, activity);
        // CLEAR_TASK together with NEW_TASK makes LoginActivity the only activity in its task;
        // newPhone travels to it as an extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("newPhone", newPhone);
        startActivity(intent);
    }

    public void loginYunWangIM(String userid, String password, final LoginYWIMListener listener){
        // Does nothing unless both user id and password are non-null and non-empty.
        if(password != null && userid != null && !(password.equals(""))&&!(userid.equals(""))) {

            // Gets the kit for this user, stores it in the static field and resets the shortcut
            // badge to 0 before logging in.
            mIMKit = (YWIMKit)(YWAPI.getIMKitInstance(userid, BuildConfig.YW_APP_KEY));
            setIMKit(mIMKit);
            mIMKit.setShortcutBadger(0);
            // Must come after mIMKit is set, since addConnectionListener skips registration while
            // the kit is null.
            addConnectionListener();
            mIMKit.getLoginService().login(YWLoginParam.createLoginParam(userid, password), new IWxCallback() {
                @Override
                public void onSuccess(Object... arg0) {
                    Log.d(TAG, "onSuccess:  云旺登录成功");
                }

                @Override
                public void onProgress(int arg0) {
                    // Progress from the SDK is forwarded with an empty info string.
                    listener.onLoginYWProgress(arg0,"");
                }

                @Override
                public void onError(int code, String info) {
                    //如果登录失败，errCode为错误码,errMsg是对错误的简要描述
                    listener.onLoginYWFailed(code,info);
                }
            });

        }
    }

    public void SDKLogout(){
        logoutYWIM();
    }

    /**
     * Passing null means the result of the SDK logout is not observed.
     */
    public void logoutYWIM(){
        if (mIMKit != null)
            mIMKit.getLoginService().logout(null);
    }

    /**
     * Both overloads run a LogoutTask; this one passes an empty string as the phone that clear
     * puts into the login screen intent.
     */
    public void logout() {
        LogoutTask l = new LogoutTask("");
        l.execute(new Void[0]);
    }

    public void logout(String newPhone) {
        LogoutTask l = new LogoutTask(newPhone);
        l.execute(new Void[0]);
    }

    public Session getSession() {
        return manager().getSession();

    }

    public String getSid() {
        return getSession().getSid();
    }

    /**
     * Called by each getCurrentUser; a missing or invalid in-memory user triggers a database read
     * of the active system user.
     */
    public void checkAndReloadSysData() {
        UserInfo user = manager().getUser();
        if (user == null || !user.valid()) {
            reloadSysUser();
        }
    }

    /**
     * Replaces the in-memory user with the one SystemUserDao reports as active, the same record
     * that saveSysData writes.
     */
    void reloadSysUser() {
        UserInfo user = new SystemUserDao(this)
                .getActiveSystemUser(this);
        manager().setUser(user);

    }

    public UserInfo getCurrentUser() {
        checkAndReloadSysData();
        return manager().getUser();
    }

    /**
     * Calls the logout API in the background, then clear runs in onPostExecute whether the request
     * returned or threw, so the local logout does not depend on the server answering.
     */
    class LogoutTask extends AsyncTask {

        /**
         * Phone number passed on to clear for the login screen intent.
         */
        private String username;

        public LogoutTask(String username) {
            this.username = username;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestLogout((Void[]) params);
        }

        protected void handleLogoutResult(Result result) {
            super.onPostExecute(result);
            clear(username);
        }

        protected Result requestLogout(Void... voids) {
            Result result = null;
            try {
                result = ApiClient.logout(GroupApplication.this);
            } catch (Exception e) {
                e.printStackTrace();
                this.publishProgress(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLogoutResult((Result) result);
        }

    }

    class LoginTask extends AsyncTask {

        private String password;
        private String username;
        private LoginCompletedListener listener;
        /**
         * Set by onProgressUpdate when the request threw; handleLoginResult then does nothing, so
         * the listener hears only the one onFailed.
         */
        private boolean cancelled = false;

        public LoginTask(String phone, String password, LoginCompletedListener listener) {
            this.username = phone;
            this.password = password;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestLogin((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only an Exception in the first progress value counts, which is what requestLogin's
            // catch block publishes.
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                Exception exception = (Exception) values[0];
                cancelled = true;
                listener.onFailed(username, "", exception.getMessage());
            }
        }

        /**
         * Example: LOGIN_SUCCESS stores the user, copies four bureau flags and the unread flag,
         * saves to the database and preferences, loads the Wi-Fi setting and calls onLoginSuccess;
         * LOGIN_FIRST_TIME stores the user, credentials and Wi-Fi setting without the flags or
         * database save and calls onFirstLogin; any other code calls onLoginAppServerFailed with
         * the server's code and message.
         */
        protected void handleLoginResult(Result result) {
            if (!cancelled) {
                if (result != null&& LOGIN_SUCCESS.equals(result.getCode())) {
                    try {
                        // result.entity is cast to JSONObject; any other type throws
                        // ClassCastException, which the catch below reports as onFailed with code
                        // "-1".
                        UserInfo userInfo = setUser((JSONObject) result.entity);
                        // 账户信息保存到bugly
                        CrashReport.setUserId(userInfo.getId());
                        setShowSensitive(userInfo.getBureau().isOpenConsensus());
                        setOpenArea(userInfo.getBureau().isOpenArea());
                        setShowEmail(userInfo.getBureau().isOpenMail());
                        setOpenRecruit(userInfo.getBureau().isOpenRecruit());
                        // Saving to the database before the listener runs lets getCurrentUser
                        // reload this user later if the in-memory copy becomes invalid.
                        saveSysData(userInfo);
                        getWIFISetting(username);
                        setUnRead(userInfo.getBureau().isUnRead());
                        saveUserPerferences(username, password);
                        listener.onLoginSuccess(username);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFailed(username, "-1", "exception:" + e.getMessage());
                    }
                } else if (LOGIN_FIRST_TIME.equals(result.getCode())) {
                    try {
                        setUser((JSONObject) result.entity);
                        saveUserPerferences(username, password);
                        getWIFISetting(username);
                        listener.onFirstLogin();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFailed(username, "-1", "exception:" + e.getMessage());
                    }
                } else {
                    listener.onLoginAppServerFailed(username, result.getCode(), result.getMessage());
                }
            }
        }

        /**
         * Returns null when the API call throws; the exception is sent through publishProgress so
         * onProgressUpdate can report it on the main thread.
         */
        protected Result requestLogin(Void... voids) {
            Result result = null;
            try {
                result = ApiClient.login(GroupApplication.this, username, password, einfo);
            } catch (Exception e) {
                e.printStackTrace();
                this.publishProgress(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLoginResult((Result) result);
        }

    }

    /**
     * The large-heap memory class is only read on API 11 (Honeycomb) and above.
     */
    private static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * True when the manifest requests a large heap for the application.
     */
    private static boolean isLargeHeap(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    /**
     * Mode 0 is MODE_PRIVATE; loads the phone's stored Wi-Fi upload choice into wifiUpload,
     * defaulting to true.
     */
    public void getWIFISetting(String phone) {
        setWifiUpload(getSharedPreferences(WIFI_UPLOAD, 0).getBoolean(phone, true));
    }

    private static int getLargeMemoryClass(ActivityManager am) {
        return am.getLargeMemoryClass();
    }

    /**
     * Example: a 48 MB memory class gives max(8, 6) = 8 MB, while a 256 MB large-heap class gives
     * max(8, 32) = 32 MB of LRU cache.
     */
    public static MemoryCache createMemoryCache(Context context) {
        int memoryCacheSize;
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();
        if (hasHoneycomb() && isLargeHeap(context)) {
            memoryClass = getLargeMemoryClass(am);
        }
        // an eighth of the heap class, at least 8 MB
        memoryCacheSize = 1024 * 1024 * Math.max(8, memoryClass / 8);

        return new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(memoryCacheSize);
    }

    /**
     * Holds the configuration most recently built by initImageLoader.
     */
    public static ImageLoaderConfiguration config;

    /**
     * Disk cache is capped at 50 MB with MD5 file names, only one size per image is kept in
     * memory, and the newest queued request is served first (LIFO).
     */
    public static void initImageLoader(Context context) {
        config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(4)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(createMemoryCache(context))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Display presets shared across the app; each caches in memory and on disk and applies EXIF
     * orientation. This one scales EXACTLY and decodes to RGB_565, which uses 2 bytes per pixel
     * instead of 4.
     */
    public static DisplayImageOptions galleryOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    public static DisplayImageOptions defaultAdvertOptions = new DisplayImageOptions.Builder() // 默认主页广告的配置option
            .showImageOnLoading(R.drawable.bg_2)
            .showImageForEmptyUri(R.drawable.no_img)
            .showImageOnFail(R.drawable.bg_2)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(new SimpleBitmapDisplayer()).build();

    /**
     * Same placeholder for loading, empty URI and failure, with a 500 ms fade-in on display.
     */
    public static DisplayImageOptions defaultPrincipalOptions = new DisplayImageOptions.Builder() // 默认主页校长的配置option
            .showImageOnLoading(R.drawable.default_user_avatar)
            .showImageForEmptyUri(R.drawable.default_user_avatar)
            .showImageOnFail(R.drawable.default_user_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(new FadeInBitmapDisplayer(500)).build();

    /**
     * No scale type or displayer is set here, so the library defaults apply to this and the other
     * avatar presets built the same way.
     */
    public static DisplayImageOptions defaultChildOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_child)
            .showImageForEmptyUri(R.drawable.default_child)
            .showImageOnFail(R.drawable.default_child)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultChildGirlOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_child_girl)
            .showImageForEmptyUri(R.drawable.default_child_girl)
            .showImageOnFail(R.drawable.default_child_girl)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    /**
     * A missing or failed image shows no_local_img, while no_img shows only during loading.
     */
    public static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.no_img)
            .showImageForEmptyUri(R.drawable.no_local_img)
            .showImageOnFail(R.drawable.no_local_img).cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()).build();

    public static DisplayImageOptions defaultUserOptions = new DisplayImageOptions.Builder() // 默认用户的配置option
            .showImageOnLoading(R.drawable.default_user_avatar)
            .showImageForEmptyUri(R.drawable.default_user_avatar)
            .showImageOnFail(R.drawable.default_user_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultBureauOptions = new DisplayImageOptions.Builder() // 默认消息sender的配置option
            .showImageOnLoading(R.drawable.policy_notice_sender)
            .showImageForEmptyUri(R.drawable.policy_notice_sender)
            .showImageOnFail(R.drawable.policy_notice_sender)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultVideoOptions = new DisplayImageOptions.Builder() // 默认视频的配置option
            .showImageOnLoading(R.drawable.video_df)
            .showImageForEmptyUri(R.drawable.video_df)
            .showImageOnFail(R.drawable.video_df)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(new SimpleBitmapDisplayer()).build();

    public static DisplayImageOptions defaultTeacherOptions_gray = new DisplayImageOptions.Builder() // 默认老师头像的配置option
            .showImageOnLoading(R.drawable.default_teacher_female_gray)
            .showImageForEmptyUri(R.drawable.default_teacher_female_gray)
            .showImageOnFail(R.drawable.default_teacher_female_gray)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultTeacherMaleOptions = new DisplayImageOptions.Builder() // 默认老师头像的配置option
            .showImageOnLoading(R.drawable.default_teacher_male)
            .showImageForEmptyUri(R.drawable.default_teacher_male)
            .showImageOnFail(R.drawable.default_teacher_male)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultTeacherOptions = new DisplayImageOptions.Builder() // 默认老师头像的配置option
            .showImageOnLoading(R.drawable.default_teacher_avatar)
            .showImageForEmptyUri(R.drawable.default_teacher_avatar)
            .showImageOnFail(R.drawable.default_teacher_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultDadOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_dad_avatar)
            .showImageForEmptyUri(R.drawable.default_dad_avatar)
            .showImageOnFail(R.drawable.default_dad_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultMomOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_mom_avatar)
            .showImageForEmptyUri(R.drawable.default_mom_avatar)
            .showImageOnFail(R.drawable.default_mom_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    /**
     * Extra字段
     */
    public static class Extra {
        /**
         * int 要加载的位置
         */
        public static final String IMAGE_POSITION = "com.elneto.group.IMAGE_POSITION";
        /**
         * String[]图片路径和地址
         */
        public static final String IMAGES = "com.elneto.group.IMAGES";

    }

}
