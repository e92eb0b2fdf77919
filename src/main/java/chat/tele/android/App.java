/*
 * Central Application subclass: when the process starts it stores itself in a static field,
 * schedules two repeating wake-up alarms that broadcast to the live-program and watching-now
 * refresh receivers, and configures the shared image loader. It also holds the REST endpoint
 * strings, and getUrl adds the app's identifying query arguments to them. getUrl reads the stored
 * instance, so it only works once onCreate has run. User and session state lives in one private
 * SharedPreferences file behind getter/setter pairs, and logOut resets most of those keys.
 */
package chat.tele.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Log;

import chat.tele.android.receivers.LiveProgramsRefreshReceiver;
import chat.tele.android.receivers.WatchingNowRefreshReceiver;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.security.MessageDigest;
import java.util.Calendar;

/**
 * Override Application class
 */
public class App extends Application {
    private static final String LOG_TAG = "App";

    // Base URL
    public static final String BASE_URL     = "https://video.app.example/";

    // API version
    private static final String API_VERSION = "2";

    /**
     * Public and non-final, so every caller shares this one array and any of them can change its
     * entries or reassign the field.
     */
    public static String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.WAKE_LOCK"};

    // REST URLs
    public static final String SOCIAL_LOGIN_URL     = App.BASE_URL + "api/account/login_social";
    public static final String LOGIN_URL            = App.BASE_URL + "api/account/login";
    /**
     * Ends in "api_token=", so the token is concatenated straight onto the string; passed through
     * getUrl, the result becomes "...?api_token=abc&app_os=android...".
     */
    public static final String LOGOUT_URL           = App.BASE_URL + "api/account/logout?api_token=";
    public static final String PROGRAMS_URL         = App.BASE_URL + "api/live/channel_programmes";
    /**
     * Endpoints ending in "/" expect an id appended as the last path segment.
     */
    public static final String PREVIOUS_PROGRAMS_URL= App.BASE_URL + "api/live/previous_programmes/";
    public static final String WATCHING_NOW_SET_URL = App.BASE_URL + "api/account/live/set_channel/";
    public static final String MESSAGE_LIST_URL     = App.BASE_URL + "api/comments/channel/";
    public static final String THEME_LIST_URL       = App.BASE_URL + "api/live/discussions";
    public static final String THEME_MESSAGE_LIST_URL= App.BASE_URL + "api/comments/live_discussion/";
    public static final String BOOKMARK_LIST_URL    = App.BASE_URL + "api/account/action/bookmarked";
    public static final String PHOTO_UPDATE_URL     = App.BASE_URL + "api/account/update_photo";
    public static final String NAME_UPDATE_URL      = App.BASE_URL + "api/account/update_display_name";
    public static final String REGISTRATION_URL     = App.BASE_URL + "api/account/create";
    public static final String UPLOAD_URL           = App.BASE_URL + "api/account/media/upload";
    public static final String MESSAGE_URL          = App.BASE_URL + "api/account/action/comment";
    public static final String WIDGET_URL           = App.BASE_URL + "api/account/action/widget";
    public static final String LIKE_URL             = App.BASE_URL + "api/account/action/comment/like";

    // Static instance of the Application class
    private static App _instance;

    // Loader IDs
    public static final int CHANNEL_DETAIL_LOADER_ID = 99;
    /**
     * Each loader ID must differ from the others used in the same LoaderManager, otherwise
     * initLoader hands back the loader already registered under that ID.
     */
    public static final int COMMENTS_LOADER_ID       = 98;
    public static final int CHANNELS_LOADER_ID       = 100;

    // SharedPreferences KEYS
    private static final String PREF_ID             = "pref_id";
    /**
     * Keys for the preferences file from getPreferences; several other keys ("pref_program",
     * "pref_channel", "is_admin", "pref_location", "pref_last_login", "pref_watching_now_<id>")
     * are written inline further down.
     */
    private static final String PREF_USERNAME       = "pref_username";
    private static final String PREF_DISPLAY_NAME   = "pref_display_name";
    private static final String PREF_EMAIL          = "pref_email";
    private static final String PREF_PHOTO          = "pref_photo";
    private static final String PREF_ACCESS_TYPE    = "pref_access_type";
    private static final String PREF_API_TOKEN      = "pref_api_token";
    private static final String PREF_API_TOKEN_EXPIRY= "pref_api_token_expiry";
    /**
     * Public, unlike the other keys, so code outside this class can address the device-token entry
     * directly.
     */
    public  static final String PREF_DEVICE_TOKEN   = "pref_device_token";
    private static final String PREF_CONNECTED      = "pref_connected";

    // Intervals (in ms) for refreshing services' data
    private static final long   LIVE_PROGRAMS_REFRESH_FREQUENCY = 300000L;
    /**
     * Repeat intervals handed to AlarmManager.setRepeating: 300000 ms above is five minutes, 30000
     * ms here is thirty seconds.
     */
    private static final long   WATCHING_NOW_REFRESH_FREQUENCY  = 30000L;

    // Static method to log debug message
    public static void debug(String TAG, String debugMessage) {
        Log.d(TAG, debugMessage);
    }

    // Static method to log error message
    public static void error(String TAG, String errorMessage) {
        Log.e(TAG, errorMessage);
    }

    /**
     * Returns null until onCreate has stored the instance, so static helpers such as getUrl must
     * not run before the Application is created.
     */
    public static synchronized App instance() {
        return _instance;
    }

    // Method to append the app's identification arguments to a REST URL
    public static String getUrl(String url) {
        // Chooses the separator: no '?' gets "?", a '?' followed by text that doesn't end in '&'
        // gets "&", and a URL ending in '?' or in '&' after a query gets nothing; e.g. ".../login"
        // becomes ".../login?app_os=android&app_package=...".
        int mark = url.indexOf('?');
        int length = url.length() - 1;
        if (mark == -1) {
            url += "?";
        } else if ((mark < length) && (url.charAt(length) != '&')) {
            url += "&";
        }
        url += "app_os=android";
        // App.instance() is null before onCreate runs, so calling getUrl earlier throws a
        // NullPointerException here.
        url += "&app_package=" + App.instance().getPackageName();
        url += "&app_version_code=" + App.instance().getVersion();
        url += "&api_version=" + API_VERSION;

        return url;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before scheduling and image-loader setup so that anything reached from them can
        // already use App.instance().
        _instance = this;

        // Start recurring services
        scheduleServices();

        // Initialize ImageLoader
        initImageLoader();
    }

    /**
     * Method to schedule periodic refresh broadcasts via AlarmManager
     */
    private void scheduleServices() {
        // Schedule refreshing of live programs
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), LiveProgramsRefreshReceiver.class);
        // Both PendingIntents use request code 0 but target different receiver classes, so they
        // stay distinct; flags 0 reuses an existing matching PendingIntent, and setRepeating then
        // replaces its earlier alarm instead of adding a second one on each process start.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first broadcast fires one second from now; RTC_WAKEUP wakes the device for each one.
        calendar.add(Calendar.SECOND, 1);

        debug(LOG_TAG, "Scheduling LiveProgramsRefreshService with a frequency of " + LIVE_PROGRAMS_REFRESH_FREQUENCY + " ms");

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), LIVE_PROGRAMS_REFRESH_FREQUENCY, pendingIntent);

        // Schedule refreshing of watching numbers
        intent = new Intent(getApplicationContext(), WatchingNowRefreshReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 1);

        debug(LOG_TAG, "Scheduling WatchingNowRefreshService with a frequency of " + WATCHING_NOW_REFRESH_FREQUENCY + " ms");

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), WATCHING_NOW_REFRESH_FREQUENCY, pendingIntent);
    }

    /**
     * Initialize ImageLoader
     */
    private void initImageLoader() {
        // Two-megabyte LRU memory cache, fifty-megabyte disk cache, images stored on disk at most
        // 480x320, one cached size per image in memory, and tasks run in FIFO order.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration
                .Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheExtraOptions(480, 320, null)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                ;

        // ImageLoader is a singleton that must be initialised before display calls; getImageLoader
        // returns the same instance.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Helper method to retrieve an ImageLoader instance
     *
     * @return [ImageLoader] ImageLoader instance
     */
    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Helper method to obtain the app's version code
     *
     * @return [int] App's version code
     */
    public int getVersion() {
        // The app always finds its own package, so NameNotFoundException is rethrown unchecked
        // rather than returned as a value.
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Helper method to obtain the app's version name
     *
     * @return [String] App's version name
     */
    public String getVersionName() {
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns whether or not the device has an active network connection.
     */
    public boolean isNetworkActive() {
        // True whenever the system reports an active network, without checking that network's
        // connection state.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Returns a handle to the the app's SharedPreference file
     */
    public SharedPreferences getPreferences() {
        // Every setter and getter below goes through this one private file; renaming it would make
        // all stored values appear unset.
        return this.getSharedPreferences("XIPPI", Context.MODE_PRIVATE);
    }

    /*******************************************************************
     *   Getters and setters for App related infos (preferences, etc.) *
     *******************************************************************/

    public void setUserId(long id) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        getPreferences().edit().putLong(PREF_ID, id).apply();
    }

    public long getId() {
        // 0 is returned when no id has been stored, which is also what logOut writes.
        return getPreferences().getLong(PREF_ID, 0);
    }

    public String getUserName() {
        return getPreferences().getString(PREF_USERNAME, null);
    }

    public void setUserName(String userName) {
        getPreferences().edit().putString(PREF_USERNAME, userName).apply();
    }

    public String getDisplayName() {
        return getPreferences().getString(PREF_DISPLAY_NAME, null);
    }

    public void setDisplayName(String displayName) {
        getPreferences().edit().putString(PREF_DISPLAY_NAME, displayName).apply();
    }

    public String getEmail() {
        // Falls back to a placeholder address when no email is stored, including after logOut,
        // because putString with null removes the key.
        return getPreferences().getString(PREF_EMAIL, "anonyme@mail.example");
    }

    public void setEmail(String email) {
        getPreferences().edit().putString(PREF_EMAIL, email).apply();
    }

    public String getPhoto() {
        return getPreferences().getString(PREF_PHOTO, null);
    }

    public void setPhoto(String photo) {
        getPreferences().edit().putString(PREF_PHOTO, photo).apply();
    }

    public String getAccessType() {
        // Defaults to "local" when unset; logOut's null removes the key, so the default comes
        // back.
        return getPreferences().getString(PREF_ACCESS_TYPE, "local");
    }

    public void setAccessType(String accessType) {
        getPreferences().edit().putString(PREF_ACCESS_TYPE, accessType).apply();
    }

    public String getApiToken() {
        return getPreferences().getString(PREF_API_TOKEN, null);
    }

    public void setApiToken(String apiToken) {
        getPreferences().edit().putString(PREF_API_TOKEN, apiToken).apply();
    }

    public long getApiTokenExpiry() {
        return getPreferences().getLong(PREF_API_TOKEN_EXPIRY, 0);
    }

    public void setApiTokenExpiry(long expiry) {
        getPreferences().edit().putLong(PREF_API_TOKEN_EXPIRY, expiry).apply();
    }

    public String getDeviceToken() {
        return getPreferences().getString(PREF_DEVICE_TOKEN, null);
    }

    public void setDeviceToken(String token) {
        getPreferences().edit().putString(PREF_DEVICE_TOKEN, token).apply();
    }

    public boolean isConnected() {
        return getPreferences().getBoolean(PREF_CONNECTED, false);
    }

    public void setConnected(boolean status) {
        getPreferences().edit().putBoolean(PREF_CONNECTED, status).apply();
    }

    public long getWatchingNowProgram() {
        return getPreferences().getLong("pref_program", 0);
    }

    public void setWatchingNowProgram(long id) {
        getPreferences().edit().putLong("pref_program", id).apply();
    }

    public long getActiveChannel() {
        return getPreferences().getLong("pref_channel", 0);
    }

    public void setActiveChannel(long id) {
        getPreferences().edit().putLong("pref_channel", id).apply();
    }

    public String getFacebookHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Returns after hashing the first signature only; an empty signature array falls
            // through to the text below, and Base64.DEFAULT ends the result with a newline.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            // Any failure, such as an unavailable digest algorithm, is printed and the fallback
            // text is returned in place of a hash.
            e.printStackTrace();
        }

        return "No hash could be generated";
    }

    public void setWatchingNowCount(long programId, long count) {
        // One key per program, e.g. programId 42 is stored under "pref_watching_now_42"; logOut
        // doesn't clear these.
        getPreferences().edit().putLong("pref_watching_now_" + programId, count).apply();
    }

    public long getWatchingNowCount(long programId) {
        return getPreferences().getLong("pref_watching_now_" + programId, 0);
    }

    /**
     * Clears account and session keys; getters then return their defaults, e.g. getEmail gives the
     * placeholder address and getAccessType gives "local". Device token, last login, active
     * channel and watching-now counts are kept.
     */
    public void logOut() {
        setUserId(0);
        setUserName(null);
        setDisplayName(null);
        setEmail(null);
        setPhoto(null);
        setLocation(null);
        setApiToken(null);
        setApiTokenExpiry(0);
        setAccessType(null);
        setConnected(false);
        setAdmin(false);

        setWatchingNowProgram(0);
    }

    public boolean isAdmin() {
        return getPreferences().getBoolean("is_admin", false);
    }

    public void setAdmin(boolean status) {
        getPreferences().edit().putBoolean("is_admin", status).apply();
    }

    public String getLocation() {
        return getPreferences().getString("pref_location", null);
    }

    public void setLocation(String location) {
        getPreferences().edit().putString("pref_location", location).apply();
    }

    public String getLastLogin() {
        return getPreferences().getString("pref_last_login", null);
    }

    public void setLastLogin(String lastLogin) {
        getPreferences().edit().putString("pref_last_login", lastLogin).apply();
    }
}
