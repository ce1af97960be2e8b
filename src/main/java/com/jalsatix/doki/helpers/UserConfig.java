/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, keyed by the
 * string constants declared here. init must run first, because it stores the preferences in the
 * static prefs field that every other method reads through getPrefs. Any call made before that
 * fails with a NullPointerException. Writes go through edit() and apply(), so a later read sees
 * the new value at once while the disk write finishes in the background. Each accessor supplies
 * its own default for a missing key, and changing a key string leaves values saved under the old
 * string unreachable.
 */
package com.jalsatix.doki.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Silences warnings for members that have no callers.
 */
@SuppressWarnings("unused")
public class UserConfig {
    public static final String NONE_PARAM = "none";
    public static final String USER_NOT_REGISTERED = "USER_NOT_REGISTERED";
    public static final String FIELD_FIRST_TIME = "get_first_time";
    public static final String FIELD_NAME_INTRO_VIEWED = "intro_viewed";

    public static final String SERVER_URL = "SERVER_URL";
    public static final String TOKEN = "TOKEN";
    public static final String EMAIL_ACCOUNTANT = "EMAIL_ACCOUNTANT";
    public static final String FIO_ACCOUNTANT = "FIO_ACCOUNTANT";
    public static final String TEST_MODE = "TEST_MODE";
    public static final String USER_ID = "USER_ID";
    public static final String LOCALE = "locale_urls";

    public static final String LOGS_ENABLED = "logs_enabled";
    public static final String LAST_REGISTRATION_NOTIFICATION_SHOWN_IN_MS = "LAST_REGISTRATION_NOTIFICATION_SHOWN_IN_MS";
    public static final String SCAN_GALLERY_ENABLED = "scan_gallery_enabled";
    public static final String SHOW_ALL_NOTIFICATION = "show_all_notification";
    public static final String SHOW_NOTIFICATION_FROM_BG_SCAN = "show_notification_from_bg_scan";
    public static final String SHOW_IN_NOTIFICATION_CREATE_REMIND = "show_in_notification_create_remind";
    public static final String OFFER_TO_MAKE_PHOTO_AGAIN = "OFFER_TO_MAKE_PHOTO_AGAIN";
    public static final String TUTORIAL_SHOWN = "tutorial_shown";
    public static final String SCAN_MODE_ACCURATE = "scan_mode_accurate";

    public static final String LAST_SYNC_TIME = "last_sync_time";
    public static final String SERVER_VERSION = "server_version";
    public static final String NEXT_SERVER_VERSION_UPDATE = "last_server_version_update";
    public static final String FCM_TOKEN = "fcm_token";
    public static final String LOCAL_HISTORY_RECORD = "LOCAL_HISTORY_RECORD";
    public static final String DARK_THEME_ON = "dark_theme_on";
    public static String androidID;
    /**
     * Fetches the app-wide default preferences for the given context and keeps them in prefs.
     * Calling it again only replaces the reference, and the same object is returned for callers
     * that want it directly.
     */
    static public SharedPreferences init(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs;
    }
    private static boolean isReady;
    /**
     * Returns the stored reference, which is null until init has run.
     */
    synchronized public static SharedPreferences getPrefs(){
        return prefs;
    }
    private static SharedPreferences prefs;
    /**
     * Clears every key in the default preferences file, including keys written outside this class,
     * in one asynchronous apply.
     */
    public static void deleteAllPrefs(){
        getPrefs().edit().clear().apply();
    }
    /**
     * Returns -1 for a missing key. As with every typed getter here, reading a key that was stored
     * under another type throws ClassCastException.
     */
    public static int getInt(String field){
        return getInt(field, -1);
    }
    public static int getInt(String field, int def){
        return getPrefs().getInt(field, def);
    }
    public static void setInt(String field, int val){
        getPrefs().edit().putInt(field, val).apply();
    }
    public static long getLong(String field, long def){
        return getPrefs().getLong(field, def);
    }
    /**
     * The default 0 goes to the two-argument overload as a long and is widened to float there.
     */
    public static float getFloat(String field){
        return getFloat(field, 0);
    }
    public static void setFloat(String field, float val){
        getPrefs().edit().putFloat(field, val).apply();
    }
    /**
     * Takes a long default and widens it to float. A large long loses precision in the process:
     * 16777217, for example, comes back as 16777216.
     */
    public static float getFloat(String field, long def){
        return getPrefs().getFloat(field, def);
    }
    public static long getLong(String field){
        return getLong(field, 0);

    }
    public static boolean getBool(String field){
        return getBool(field, false);
    }
    public static void setLong(String field, long val){
        getPrefs().edit().putLong(field, val).apply();
    }
    public static boolean getBool(String field, boolean val){
        return getPrefs().getBoolean(field, val);
    }
    public static void setBool(String field, boolean val){
        getPrefs().edit().putBoolean(field, val).apply();
    }
    /**
     * Returns the empty string, not null, when the key is missing.
     */
    public static String getString(String field){
        return getString(field, "");
    }
    public static String getString(String field, String def){
        return getPrefs().getString(field, def);
    }
    public static void setString(String field, String val){
        getPrefs().edit().putString(field, val).apply();
    }
    /**
     * Returns the value from before the increment: a stored 4 becomes 5 and 4 is returned. A
     * missing key is read as 0, so the first call stores 1 and returns 0.
     */
    public static int inc(String field){
        int res = getInt(field, 0);
        setInt(field, res + 1);
        return res;
    }
    /**
     * Removing a key that is absent does nothing. The change is applied asynchronously, like the
     * setters.
     */
    public static void removeField(String field) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(field);
        editor.apply();
    }

    /**
     * Falls back to the production address from Const.Links when no URL has been saved, so
     * removing SERVER_URL sends the app back to production.
     */
    public static String getServerUrl() {
        String serverUrl = getString(SERVER_URL, Const.Links.SERVER_URL_PROD);
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        setString(SERVER_URL, serverUrl);
    }

    public static void setIntroViewed(boolean g) {
        setBool(FIELD_NAME_INTRO_VIEWED, g);
    }

    public static boolean isIntroViewed(){
        return getBool(FIELD_NAME_INTRO_VIEWED, false);
    }

    /**
     * A missing key counts as true, so a fresh install reports first time until
     * setFirstTime(false) has been stored.
     */
    public static boolean isFirstTime() {
        return getBool(FIELD_FIRST_TIME, true);
    }

    public static void setFirstTime(boolean b){
        setBool(FIELD_FIRST_TIME, b);
    }

    public static boolean isLocale() {
        return getBool(LOCALE, true);
    }

    public static boolean isLogsEnabled() {
        return getBool(LOGS_ENABLED, true);
    }

    public static void setLogsEnabled(boolean b){
        setBool(LOGS_ENABLED, b);
    }

    public static boolean isNotRegistered() {
        return getBool(USER_NOT_REGISTERED, false);
    }

    public static void setNotRegistered(boolean b){
        setBool(USER_NOT_REGISTERED, b);
    }

    public static void setToken(String token){
        setString(TOKEN, token);
    }

    /**
     * Returns the empty string when unset, whereas getAuthToken returns null, so callers must
     * check each one accordingly.
     */
    public static String getToken() {
        return getString(TOKEN, "");
    }

    /**
     * Uses the literal authToken, the same key as AUTH_TOKEN, which setAuthToken, deleteAuthToken
     * and removeUserData also use.
     */
    public static String getAuthToken(){
        return getString("authToken", null);
    }

    public static void deleteAuthToken() {
        removeField("authToken");
    }

    public static void setAuthToken(String idToken) {
        setString("authToken", idToken);
    }

    public static void setUserId(String userId) {
        setString(USER_ID, userId);
    }

    public static String getUserId() {
        return getString(USER_ID, "");
    }

    public static long getLastSyncTime() {
        return getLong(LAST_SYNC_TIME, 0);
    }

    public static void setSyncTime(long currentTimeMillis) {
        setLong(LAST_SYNC_TIME, currentTimeMillis);
    }

    /**
     * Removes the auth token and both Google user keys in a single edit, so they disappear
     * together. TOKEN, USER_ID and FCM_TOKEN stay in place.
     */
    public static void removeUserData() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("authToken");
        editor.remove(GOOGLE_USER_EMAIL);
        editor.remove(GOOGLE_USER_ID);
        editor.apply();
    }

    public static String getFcmToken() {
        return getString(FCM_TOKEN, "");
    }

    public static void setFcmToken(String token) {
        setString(FCM_TOKEN, token);
    }

    /**
     * A missing key means test mode is on, and only an explicit setTestMode(false) turns it off.
     */
    public static boolean isTestMode(){
        return getBool(TEST_MODE, true);
    }

    public static void setTestMode(boolean b) {
        setBool(TEST_MODE, b);
    }

    /**
     * Like the notification and scan flags below it, a missing key reads as true, so these
     * features start out enabled.
     */
    public static boolean isScanGalleryEnabled() {
        return getBool(SCAN_GALLERY_ENABLED, true);
    }

    public static void setScanGalleryEnabled(boolean b){
        setBool(SCAN_GALLERY_ENABLED, b);
    }

    public static boolean getShowAllNotifications() {
        return getBool(SHOW_ALL_NOTIFICATION, true);
    }

    public static void setShowAllNotifications(boolean b) {
        setBool(SHOW_ALL_NOTIFICATION, b);
    }

    public static boolean getShowNotificationFromBgScan() {
        return getBool(SHOW_NOTIFICATION_FROM_BG_SCAN, true);
    }

    public static void setShowNotificationFromBgScan(boolean b) {
        setBool(SHOW_NOTIFICATION_FROM_BG_SCAN, b);
    }

    public static boolean getShowInNotificationCreateRemind() {
        return getBool(SHOW_IN_NOTIFICATION_CREATE_REMIND, true);
    }

    public static void setShowInNotificationCreateRemind(boolean b) {
        setBool(SHOW_IN_NOTIFICATION_CREATE_REMIND, b);
    }

    public static boolean isMakePhotoAgainEnabled() {
        return getBool(OFFER_TO_MAKE_PHOTO_AGAIN, true);
    }

    public static void setMakePhotoAgain(boolean b) {
        setBool(OFFER_TO_MAKE_PHOTO_AGAIN, b);
    }

    public static void setEmailAccountant(String email) {
        setString(EMAIL_ACCOUNTANT, email);
    }

    /**
     * Returns null, not the empty string, when nothing has been saved. getFioAccountant behaves
     * the same way.
     */
    public static String getEmailAccountant() {
        return getString(EMAIL_ACCOUNTANT, null);
    }

    public static void setFioAccountant(String fio) {
        setString(FIO_ACCOUNTANT, fio);
    }

    public static String getFioAccountant() {
        return getString(FIO_ACCOUNTANT, null);
    }

    public static boolean isTutorialShown() {
        return getBool(TUTORIAL_SHOWN, false);
    }

    public static void setTutorialShown(boolean b) {
        setBool(TUTORIAL_SHOWN, b);
    }

    public static boolean isScanModeAccurate() {
        return getBool(SCAN_MODE_ACCURATE, true);
    }

    public static void setScanModeAccurate(boolean b) {
        setBool(SCAN_MODE_ACCURATE, b);
    }

    public static String getServerVersion() {
        return getString(SERVER_VERSION, "");
    }

    public static void setServerVersion(String versionName) {
        setString(SERVER_VERSION, versionName);
    }

    /**
     * Returns 0 when never set. The value is stored under the key string
     * last_server_version_update, and that string must stay the same for saved values to be found.
     */
    public static long getNextServerVersionUpdate() {
        return getLong(NEXT_SERVER_VERSION_UPDATE, 0);
    }

    public static void setNextServerVersionUpdate(long currentTimeMillis) {
        setLong(NEXT_SERVER_VERSION_UPDATE, currentTimeMillis);
    }

    public static void saveLocalHistoryRecord(String json) {
        setString(LOCAL_HISTORY_RECORD, json);
    }

    /**
     * Stores and returns raw JSON text without parsing it. A null result means nothing has been
     * saved.
     */
    public static String getLocalHistoryRecord() {
        return getString(LOCAL_HISTORY_RECORD, null);
    }

    /**
     * AUTH_TOKEN names the same key as the authToken literal used above. The two Google keys are
     * the ones that removeUserData clears.
     */
    public static final String AUTH_TOKEN = "authToken";
    public static final String GOOGLE_USER_EMAIL = "google_user_email";
    public static final String GOOGLE_USER_ID = "google_user_id";
}
