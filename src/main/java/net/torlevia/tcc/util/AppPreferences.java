/*
 * Static wrapper around one private SharedPreferences file named TCC_NEW, opened from the
 * application context on the first getPrefs call and cached in a static field. Every getter and
 * setter goes through getPrefs, so none of the Context arguments are read. Setters write with
 * commit, which writes at once and returns whether the write succeeded. Some keys are fixed
 * strings; others are built with MessageFormat from a pattern and a caller key, so a get and a set
 * meet only when both pass the same key.
 */
package net.torlevia.tcc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.text.MessageFormat;

import net.torlevia.tcc.TccApplication;

@SuppressWarnings({"unused"})
public class AppPreferences {
    public static final String LOG_TAG = "net.torlevia.tcc.m1.o";

    // Stays null until getPrefs first runs, so reading the field directly can give null; go
    // through getPrefs.
    public static SharedPreferences prefs;

    public static String getActivate(Context contxt) {
        // Returns null when the key was never stored; the string getters further down return ""
        // instead.
        return getPrefs().getString("activate",null);
    }


    public static String getHost(Context contxt) {
        return getPrefs().getString("host",null);
    }

    public static String getPort(Context contxt) {
        return getPrefs().getString("port",null);
    }

    public static boolean setActivate(Context contxt,String value) {
        return getPrefs().edit().putString("activate",value).commit();
    }

    public static boolean setHost(Context contxt,String value) {
        return getPrefs().edit().putString("host",value).commit();
    }

    public static boolean setPort(Context contxt,String value) {
        return getPrefs().edit().putString("port",value).commit();
    }

    // Pattern for per-key state entries; key "door" becomes the stored key "door_last_state".
    private static final String PREF_LAST_STATE = "{0}_last_state";

    private static final String PREF_LATEST_VERSION = "latest_version";

    private static final String PREF_SELECTED = "selected_{0}";


    private static final String PREF_FIRST_LOGIN = "first_login";
    private static final String PREF_HAS_PRIMARY_DEVICE = "has_primary_device";


    private static final String IS_DATA_MIGRATED_ = "IS_DATA_MIGRATED_";


    public static boolean isDataMigrated(Context contxt) {
        return getPrefs().getBoolean(IS_DATA_MIGRATED_, false);
    }

    public static boolean setDataMigrated(Context contxt, boolean value) {
        return getPrefs().edit().putBoolean(IS_DATA_MIGRATED_, value).commit();
    }


    public static boolean isFirstLogin(Context contxt) {
        // Defaults to true, so before any setFirstLogin call the app is treated as at its first
        // login.
        return getPrefs().getBoolean(PREF_FIRST_LOGIN, true);
    }

    public static boolean setFirstLogin(Context contxt, boolean value) {
        return getPrefs().edit().putBoolean(PREF_FIRST_LOGIN, value).commit();
    }

    public static boolean hasPrimaryDevice(Context contxt) {
        return getPrefs().getBoolean(PREF_HAS_PRIMARY_DEVICE, false);
    }

    public static boolean setHasPrimaryDevice(Context contxt, boolean value) {
        DebugLog.logDebug(LOG_TAG, "hasPrimaryDevice : " + value);
        return getPrefs().edit().putBoolean(PREF_HAS_PRIMARY_DEVICE, value).commit();
    }

    public static String getPref(Context contxt, String pref_name) {

        // Gives "" rather than null for a missing key.
        return getPrefs().getString(pref_name, "");
    }




    public static SharedPreferences getPrefs() {
        if(prefs == null) {
            prefs = TccApplication.getAppContext().getSharedPreferences("TCC_NEW", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public static String getValue(Context contxt, String key) {
        Gson gson = new Gson();

        return getPrefs().getString(key, "");
    }

    public static boolean setLatestVersion(Context contxt, int version) {
        return getPrefs().edit().putInt(PREF_LATEST_VERSION, version).commit();
    }

    public static int getLatestVersion(Context contxt) {
        // Returns 0 when no version was ever stored.
        return getPrefs().getInt(PREF_LATEST_VERSION, 0);
    }

    // Same effect as saveValue: a string put under the raw key and committed.
    public static boolean setValue(Context contxt, String key, String value) {
        return getPrefs().edit().putString(key, value).commit();
    }

    public static boolean saveValue(Context contxt, String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean setLastState(Context contxt, String key, int state) {
        return getPrefs().edit().putInt(MessageFormat.format(PREF_LAST_STATE, new Object[]{key}), state).commit();
    }

    public static int getLastState(Context contxt, String key) {
        // Returns 8 when no state has been stored under this key.
        return getPrefs().getInt(MessageFormat.format(PREF_LAST_STATE, new Object[]{key}), 8);
    }

    public static String getSelected(Context contxt, String key) {
        // Key "unit" reads the stored key "selected_unit"; a missing entry gives "".
        return getPrefs().getString(MessageFormat.format(PREF_SELECTED, new Object[]{key}), "");
    }

    public static boolean setSelected(Context contxt, String key, String selected) {
        return getPrefs().edit().putString(MessageFormat.format(PREF_SELECTED, new Object[]{key}), selected).commit();
    }
}
