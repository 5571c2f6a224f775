/*
 * Keeps the app's settings and saved account entries in one static SharedPreferences store that
 * the caller injects through setSharedPreferences. Each setting has a private key string, a setter
 * that writes one value and commits it, and a getter that reads it back with a default for when
 * nothing is stored. Enum choices are stored by their ordinal and turned back into constants
 * through values(). Account entries are kept as a single Gson-serialised UsersInfos object under
 * one key, so each account method decodes the whole object and any change re-encodes and rewrites
 * all of it. reset writes back default values for most of these keys.
 */
package com.calvirio.lecture.persistent;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.calvirio.lecture.MyBooksFragmentActivity;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener;
import com.calvirio.lecture.utils.parse.UsersInfos;

public class Persistent {
    public static final String SHARED_PREFERENCES_NAME = "viewerPreferences";

    /**
     * The string values, not the constant names, are the keys saved on the device, so changing a
     * string makes earlier saved values unreachable and the getter falls back to its default.
     */
    private static final String IS_CONNECTION_COMPLETED = "IS_CONNECTION_COMPLETED";

    private static final String NB_BOOK_TO_IMPORT = "NB_BOOK_TO_IMPORT";

    /**
     * Holds an int orientation code, not a boolean, despite the key's name; the getter's default
     * of 2 is the same value reset writes.
     */
    private static final String IS_READING_ORIENTATION_LOCK = "IS_READING_ORIENTATION_LOCK";

    private static final String IS_CURL_MODE = "IS_CURL_MODE";
    private static final String ENABLE_SYNC_DATA = "ENABLE_SYNC_DATA";
    private static final String ENABLE_SYNC_WIFI = "ENABLE_SYNC_WIFI";
    private static final String ENABLE_DOWNLOAD_DATA = "ENABLE_DOWNLOAD_DATA";
    private static final String ENABLE_DOWNLOAD_WIFI = "ENABLE_DOWNLOAD_WIFI";
    private static final String LAST_SYNC = "LAST_SYNC";

    private static final String IS_OPEN_BOOK_ON_LAUNCH = "IS_OPEN_BOOK_ON_LAUNCH";
    /**
     * The stored key text differs from the constant name, so searching saved preference data needs
     * this string.
     */
    private static final String CURRENT_BOOK = "CURRENT_BOOKID_TOREAD";
    private static final String CURRENT_SIZE = "CURRENT_SIZE";
    private static final String CURRENT_MARGIN = "CURRENT_MARGIN";
    private static final String CURRENT_FONT = "CURRENT_FONT";
    private static final String IS_NIGHT_MODE = "IS_NIGHT_MODE";
    private static final String CURRENT_BRIGHTNESS = "CURRENT_BRIGHTNESS";
    private static final String IS_DEFAULT_MODE = "IS_DEFAULT_MODE";

    public static final String BOOKMARK_ID = "BOOKMARK_ID";

    private static final String USER_INFO = "USER_INFO";

    private static final String MY_BOOKS_DISPLAY = "MY_BOOKS_DISPLAY";
    private static final String ARCHIVE_DISPLAY = "ARCHIVE_DISPLAY";
    private static final String MY_BOOKS_SORT = "MY_BOOKS_SORT";
    private static final String ARCHIVE_SORT = "ARCHIVE_SORT";

    private static final String IS_IMPORTATION_COMPLETED = "IS_IMPORTATION_COMPLETED";
    private static final String IS_FIRST_USE = "IS_FIRST_USE";

    private static final String USB_IMPORT = "USB_IMPORT";

    private static final String USER_PREFERENCE_FONT = "USER_PREFERENCE_FONT";
    private static final String USER_PREFERENCE_MARGINS = "USER_PREFERENCE_MARGINS";

    /**
     * Shared by every method; it stays null until setSharedPreferences is called, and every method
     * other than the two sync getters dereferences it directly, so injection must happen before
     * any other call.
     */
    private static SharedPreferences sharedPreferences;

    public static void setSharedPreferences(SharedPreferences sp) {
        sharedPreferences = sp;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Every setter follows this pattern: a new Editor, one put, then commit(), which writes
     * synchronously, so a getter called right after sees the new value; commit's boolean result is
     * ignored.
     */
    public static void setIsConnectionCompleted(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_CONNECTION_COMPLETED, value);
        editor.commit();
    }

    public static Boolean isConnectionCompleted() {
        return sharedPreferences.getBoolean(IS_CONNECTION_COMPLETED, false);
    }

    public static void setNbBookToImport(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NB_BOOK_TO_IMPORT, value);
        editor.commit();
    }

    public static int getNbBookToImport() {
        return sharedPreferences.getInt(NB_BOOK_TO_IMPORT, 0);
    }

    public static void setLastSync(long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_SYNC, value);
        editor.commit();
    }

    public static long getLastSync() {
        return sharedPreferences.getLong(LAST_SYNC, 0);
    }

    public static void setScreenReadingOrientation(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(IS_READING_ORIENTATION_LOCK, value);
        editor.commit();
    }

    public static int getScreenReadingOrientation() {
        // Default 2 is used only when the key was never written.
        return sharedPreferences.getInt(IS_READING_ORIENTATION_LOCK, 2);
    }

    public static void setCurlMode(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_CURL_MODE, value);
        editor.commit();
    }

    public static boolean getCurlMode() {
        // Curl mode is on by default, so a fresh install reads true until setCurlMode(false) is
        // stored.
        return sharedPreferences.getBoolean(IS_CURL_MODE, true);
    }

    public static void setDataSyncEnabled(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ENABLE_SYNC_DATA, value);
        editor.commit();
    }

    public static boolean isDataSyncEnabled() {
        // Unlike most getters, this one tolerates a missing store and reports sync as enabled, so
        // callers that run before setSharedPreferences still get true.
        return sharedPreferences != null ? sharedPreferences.getBoolean(ENABLE_SYNC_DATA, true) : true;
    }

    public static void setWifiSyncEnabled(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ENABLE_SYNC_WIFI, value);
        editor.commit();
    }

    public static boolean isWifiSyncEnabled() {
        // Same null handling as isDataSyncEnabled: no store means true.
        return sharedPreferences != null ? sharedPreferences.getBoolean(ENABLE_SYNC_WIFI, true) : true;
    }

    public static void setDataDownloadEnabled(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ENABLE_DOWNLOAD_DATA, value);
        editor.commit();
    }

    public static boolean isDataDownloadEnabled() {
        // No null check here, so this needs the store to have been injected first.
        return sharedPreferences.getBoolean(ENABLE_DOWNLOAD_DATA, true);
    }

    public static void setWifiDownloadEnabled(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ENABLE_DOWNLOAD_WIFI, value);
        editor.commit();
    }

    public static boolean isWifiDownloadEnabled() {
        return sharedPreferences.getBoolean(ENABLE_DOWNLOAD_WIFI, true);
    }

    public static void setOpenBookOnLaunch(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_OPEN_BOOK_ON_LAUNCH, value);
        editor.commit();
    }

    public static Boolean getOpenBookOnLaunch() {
        return sharedPreferences.getBoolean(IS_OPEN_BOOK_ON_LAUNCH, false);
    }

    public static void setCurrentBook(int bookId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CURRENT_BOOK, bookId);
        editor.commit();
    }

    public static int getCurrentBook() {
        return sharedPreferences.getInt(CURRENT_BOOK, 0);
    }

    public static void setCurrentSize(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CURRENT_SIZE, value);
        editor.commit();
    }

    public static int getCurrentSize() {
        return sharedPreferences.getInt(CURRENT_SIZE, 2);
    }

    public static void setCurrentMargin(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CURRENT_MARGIN, value);
        editor.commit();
    }

    public static int getCurrentMargin() {
        return sharedPreferences.getInt(CURRENT_MARGIN, 0);
    }

    public static void setCurrentfont(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_FONT, value);
        editor.commit();
    }

    public static String getCurrentfont() {
        // Both font getters fall back to the same default font name, so a fresh install reads
        // "Roboto" from each.
        return sharedPreferences.getString(CURRENT_FONT, "Roboto");
    }

    public static void setUserPreferenceFont(String font) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_PREFERENCE_FONT, font);
        editor.commit();
    }

    /**
     * Kept under its own key, separate from CURRENT_FONT, so changing one never changes the other.
     */
    public static String getUserPreferenceFont() {
        return sharedPreferences.getString(USER_PREFERENCE_FONT, "Roboto");
    }

    public static void setUserPreferenceMargin(int margin) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(USER_PREFERENCE_MARGINS, margin);
        editor.commit();
    }

    public static int getUserPreferenceMargin() {
        return sharedPreferences.getInt(USER_PREFERENCE_MARGINS, 0);
    }

    public static void setNightMode(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_NIGHT_MODE, value);
        editor.commit();
    }

    public static Boolean getNightMode() {
        return sharedPreferences.getBoolean(IS_NIGHT_MODE, false);
    }

    public static void setCurrentBrightness(float value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(CURRENT_BRIGHTNESS, value);
        editor.commit();
    }

    public static float getCurrentBrightness() {
        // Brightness defaults to 0f; reset writes the same value.
        return sharedPreferences.getFloat(CURRENT_BRIGHTNESS, 0);
    }

    public static void setDefaultMode(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_DEFAULT_MODE, value);
        editor.commit();
    }

    public static Boolean getDefaultMode() {
        return sharedPreferences.getBoolean(IS_DEFAULT_MODE, false);
    }

    /**
     * Reads the stored JSON, or starts from a new UsersInfos when nothing is stored, because
     * decoding an empty string with Gson yields null. The five values are handed to addUser on
     * that object, and the whole object is re-encoded and written back, so earlier entries decoded
     * from storage are carried into the new write.
     */
    public static void addUserInfo(String adobeId, String adobePassword, String authProvider, String emailUser, String userPassword) {
        Gson gson = new Gson();
        String values = sharedPreferences.getString(USER_INFO, "");
        UsersInfos usersInfos = new UsersInfos();
        if (!values.equals("")) {
            usersInfos = gson.fromJson(values, UsersInfos.class);
        }
        usersInfos.addUser(adobeId, adobePassword, authProvider, emailUser, userPassword);

        String value = gson.toJson(usersInfos);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_INFO, value);
        editor.commit();
    }

    /**
     * Writes the JSON of a fresh UsersInfos rather than removing the key, so the getters below
     * decode a non-null object afterwards.
     */
    public static void resetUserInfo() {
        Gson gson = new Gson();
        UsersInfos usersInfos = new UsersInfos();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_INFO, gson.toJson(usersInfos));
        editor.commit();
    }

    /**
     * Decodes the stored entries and returns the id at pos, or "" when nothing decodes, for
     * example when the key is absent and the "" default decodes to null.
     */
    public static String getAdobeId(int pos) {
        Gson gson = new Gson();
        String values = sharedPreferences.getString(USER_INFO, "");
        UsersInfos usersInfos = gson.fromJson(values, UsersInfos.class);
        if (null == usersInfos) {
            return "";
        }
        // This branch runs when the entry has no id but has a non-empty user and password. It then
        // rebuilds storage so that those user and password values fill the id and id-password
        // slots of a new entry.
        if (usersInfos.getAdobeId(pos) == null &&
            !usersInfos.getUser(pos).isEmpty() &&
            !usersInfos.getPassword(pos).isEmpty()) {
            String userValue = usersInfos.getUser(pos);
            String passwordUserValue = usersInfos.getPassword(pos);
            if (!userValue.isEmpty() && !passwordUserValue.isEmpty()) {
                // Clearing first means every other stored entry is dropped, and the rebuilt entry
                // becomes the only one. For example, with three entries and pos 2, only a single
                // entry remains, and it is at index 0.
                resetUserInfo();
                addUserInfo(userValue, passwordUserValue, usersInfos.getAuthProvider(pos),
                        usersInfos.getEmailUser(pos), usersInfos.getUserPassword(pos));
                // Storage was rewritten by resetUserInfo and addUserInfo, so the local copy is
                // stale and must be decoded again before reading.
                gson = new Gson();
                values = sharedPreferences.getString(USER_INFO, "");
                usersInfos = gson.fromJson(values, UsersInfos.class);
                if (null == usersInfos) {
                    return "";
                }
                // Index 0 is used instead of pos because the rebuilt list holds the new entry
                // alone.
                return usersInfos.getAdobeId(0);
            }
        }

        // Normal path: an entry that already has an id, or lacks a user or password, is returned
        // as stored, with no rewrite.
        return usersInfos.getAdobeId(pos);
    }

    /**
     * Like the other account getters below, this re-reads and decodes the full JSON on each call
     * and returns "" when nothing decodes; what happens for an out-of-range pos is left to
     * UsersInfos.
     */
    public static String getAuthProvider(int pos) {
        Gson gson = new Gson();
        String values = sharedPreferences.getString(USER_INFO, "");
        UsersInfos usersInfos = gson.fromJson(values, UsersInfos.class);
        return null == usersInfos ? "" : usersInfos.getAuthProvider(pos);
    }

    public static String getEmailUser(int pos) {
        Gson gson = new Gson();
        String values = sharedPreferences.getString(USER_INFO, "");
        UsersInfos usersInfos = gson.fromJson(values, UsersInfos.class);
        return null == usersInfos ? "" : usersInfos.getEmailUser(pos);
    }

    public static String getUserPassword(int pos) {
        Gson gson = new Gson();
        String values = sharedPreferences.getString(USER_INFO, "");
        UsersInfos usersInfos = gson.fromJson(values, UsersInfos.class);
        return null == usersInfos ? "" : usersInfos.getUserPassword(pos);
    }

    public static String getAdobePassword(int pos) {
        Gson gson = new Gson();
        String values = sharedPreferences.getString(USER_INFO, "");
        UsersInfos usersInfos = gson.fromJson(values, UsersInfos.class);
        return null == usersInfos ? "" : usersInfos.getAdobePassword(pos);
    }

    /**
     * Stores the enum's ordinal, so reordering ViewType's constants changes what already saved
     * values mean.
     */
    public static void setMyBooksDisplay(MyBooksFragmentActivity.ViewType view) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(MY_BOOKS_DISPLAY, view.ordinal());
        editor.commit();
    }

    public static MyBooksFragmentActivity.ViewType getMyBooksDisplay() {
        // The stored int is used directly as an index into values(), so it must lie within the
        // enum's range. Default 3 is used when nothing was saved, which needs ViewType to have at
        // least four constants.
        return MyBooksFragmentActivity.ViewType.values()[sharedPreferences.getInt(MY_BOOKS_DISPLAY, 3)];
    }

    public static void setArchiveDisplay(MyBooksFragmentActivity.ViewType view) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(ARCHIVE_DISPLAY, view.ordinal());
        editor.commit();
    }

    public static MyBooksFragmentActivity.ViewType getArchiveDisplay() {
        // Same ordinal decoding and default 3 as getMyBooksDisplay, under a separate key for the
        // archive view.
        return MyBooksFragmentActivity.ViewType.values()[sharedPreferences.getInt(ARCHIVE_DISPLAY, 3)];
    }

    public static void setMyBooksSort(OnMyBooksHeaderDetailedViewListener.SortType sort) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(MY_BOOKS_SORT, sort.ordinal());
        editor.commit();
    }

    public static OnMyBooksHeaderDetailedViewListener.SortType getMyBooksSort() {
        // Default 0 picks the first SortType constant when no sort has been saved.
        return OnMyBooksHeaderDetailedViewListener.SortType.values()[sharedPreferences.getInt(MY_BOOKS_SORT, 0)];
    }

    public static void setArchiveSort(OnMyBooksHeaderDetailedViewListener.SortType sort) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(ARCHIVE_SORT, sort.ordinal());
        editor.commit();
    }

    public static OnMyBooksHeaderDetailedViewListener.SortType getArchiveSort() {
        // Archive sort is kept apart from the my-books sort, with the same ordinal scheme and
        // default 0.
        return OnMyBooksHeaderDetailedViewListener.SortType.values()[sharedPreferences.getInt(ARCHIVE_SORT, 0)];
    }

    public static Boolean isImportationCompleted() {
        return sharedPreferences.getBoolean(IS_IMPORTATION_COMPLETED, false);
    }

    public static void setIsImportationCompleted(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_IMPORTATION_COMPLETED, value);
        editor.commit();
    }

    public static void setIsFirstUse(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_FIRST_USE, value);
        editor.commit();
    }

    public static Boolean isFirstUse() {
        // Defaults to true, so a store with no saved value reports first use until
        // setIsFirstUse(false) is written.
        return sharedPreferences.getBoolean(IS_FIRST_USE, true);
    }

    public static boolean displayUSBImport() {
        // Defaults to true, so the USB import option reads as shown until it is explicitly turned
        // off.
        return sharedPreferences.getBoolean(USB_IMPORT, true);
    }

    public static void setDisplayUSBImport(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(USB_IMPORT, value);
        editor.commit();
    }

    /**
     * Writes most keys back to the same defaults their getters use, and clears account entries
     * through resetUserInfo. Values are written explicitly instead of being removed, so reading a
     * key after reset returns the written value. USER_PREFERENCE_FONT and USER_PREFERENCE_MARGINS
     * are not written here and keep their values.
     */
    public static void reset() {
        // Each call below commits on its own, so reset performs one synchronous write per setting;
        // a failure partway through leaves the earlier keys already reset.
        Persistent.setNbBookToImport(0);
        Persistent.setIsConnectionCompleted(false);
        Persistent.setScreenReadingOrientation(2);
        Persistent.setCurlMode(true);
        Persistent.setDataSyncEnabled(true);
        Persistent.setWifiSyncEnabled(true);
        Persistent.setDataDownloadEnabled(true);
        Persistent.setWifiDownloadEnabled(true);
        Persistent.setOpenBookOnLaunch(false);
        Persistent.setCurrentBook(0);
        Persistent.setCurrentSize(2);
        Persistent.setCurrentMargin(0);
        Persistent.setCurrentfont("Roboto");
        Persistent.setNightMode(false);
        Persistent.setCurrentBrightness(0f);
        Persistent.setDefaultMode(false);
        Persistent.resetUserInfo();
        // The display and sort defaults here are given as named constants, while the getters fall
        // back to raw ordinals 3 and 0.
        Persistent.setMyBooksDisplay(MyBooksFragmentActivity.ViewType.GRID);
        Persistent.setArchiveDisplay(MyBooksFragmentActivity.ViewType.GRID);
        Persistent.setMyBooksSort(OnMyBooksHeaderDetailedViewListener.SortType.RECENTS);
        Persistent.setArchiveSort(OnMyBooksHeaderDetailedViewListener.SortType.RECENTS);
        Persistent.setIsImportationCompleted(false);
        Persistent.setIsFirstUse(true);
        Persistent.setDisplayUSBImport(true);
        Persistent.setLastSync(0);
    }
}
