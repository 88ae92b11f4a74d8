/*
 * Copies stored user and connection data once, from an older SecurePreferences store into
 * SecurePrefs and AppPreferences. Private getters each read one key through a single lazily opened
 * store. migrate calls them in turn, saves each value that is present, writes three flag values
 * unconditionally, wipes the legacy store with a synchronous commit and then marks the migration
 * done. The getters ignore their Context argument, because getPrefs opens the store with the
 * application context.
 */
package net.torlevia.tcc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

import app.model.AssociationRecord;
import app.model.DeviceRecord;
import com.securepreferences.SecurePreferences;
import net.torlevia.tcc.SerializableMarker;
import net.torlevia.tcc.TccApplication;
import net.torlevia.tcc.model.UserProfile;

/**
 * Reads values from the older encrypted preference store so they can be copied once into
 * SecurePrefs and AppPreferences. Each getter returns null, or its given default, when the key was
 * never written.
 */
public class LegacyPrefsMigrator {
    /**
     * Used only to label the log line written by getInstallationId.
     */
    private static final String TAG = "net.torlevia.tcc.m1.p";
    /**
     * Cached legacy store shared by every getter and by the clear in migrate; it stays null until
     * getPrefs first runs.
     */
    private static SecurePreferences prefs;

    private static String getActivate(Context context) {
        return getPrefs().getString("activate", null);
    }

    private static String getHost(Context context) {
        return getPrefs().getString("host", null);
    }

    private static String getPort(Context context) {
        return getPrefs().getString("port", null);
    }

    private static Set<String> getCookies(Context context) {
        return getPrefs().getStringSet("cookies", null);
    }

    private static String getInstallationId(Context context) {
        // A missing key and a stored empty value both give an empty result, and both log that no
        // installation was found.
        String id = getPrefs().getString("installation_id", "");
        if (id == null || id.isEmpty()) {
            DebugLog.logInfo(TAG, "Installation not found.");
            return "";
        }
        return id;
    }

    private static int getLatestVersion(Context context) {
        return getPrefs().getInt("latest_version", 0);
    }

    /**
     * This getter and hasPrimaryDevice are package-private rather than private, so other classes
     * in this package can read them from the legacy store.
     */
    static String getRememberMeCookie(Context context) {
        return getPrefs().getString("remember_me_cookie", null);
    }

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = new SecurePreferences(TccApplication.getAppContext(),
                    "YOUR_LEGACY_PREFS_PASSWORD", "legacy_secure_store");
            // Logging is switched on once, when the store is first created.
            SecurePreferences.setLoggingEnabled(true);
        }
        return prefs;
    }

    private static DeviceRecord getTrustedDevice(Context context) {
        // Gson returns null for a null JSON string, so a missing key gives a null record, which
        // migrate treats as absent.
        return new Gson().fromJson(getPrefs().getString("TRUSTED_DEVICE_DRAREZA", null), DeviceRecord.class);

    }

    private static AssociationRecord getTrustedDeviceRequest(Context context) {
        return new Gson().fromJson(getPrefs().getString("trusted_device_request", null), AssociationRecord.class);
    }

    private static SerializableMarker getUserCredit(Context context) {
        return new Gson().fromJson(getPrefs().getString("user_credit", null), SerializableMarker.class);
    }

    private static UserProfile getUserProfile(Context context) {
        return new Gson().fromJson(getPrefs().getString("user_profile", null), UserProfile.class);

    }

    static boolean hasPrimaryDevice(Context context) {
        return getPrefs().getBoolean("has_primary_device", false);
    }

    /**
     * Defaults to true, so a legacy store that never recorded first_login is migrated as a first
     * login.
     */
    private static boolean isFirstLogin(Context context) {
        return getPrefs().getBoolean("first_login", true);
    }

    // Copies every value from the legacy store into the current stores, then clears the legacy store
    public static void migrate(Context context) {

        // migrate cookies
        Set<String> cookies = getCookies(context);
        // Null entries are dropped before saving; a missing or empty set leaves the current
        // cookies untouched.
        if (cookies != null && cookies.size() > 0) {
            Set<String> validCookies = new HashSet<>();
            for (String cookie : cookies) {
                if (cookie != null) {
                    validCookies.add(cookie);
                }
            }

            SecurePrefs.saveCookies(context, validCookies);
        }

        // Each value is read twice, once to test it and once to save it, so the JSON-backed keys
        // are also parsed twice.
        if (getRememberMeCookie(context) != null) {
            SecurePrefs.saveRememberMeCookie(context, getRememberMeCookie(context));
        }

        if (getUserCredit(context) != null) {
            SecurePrefs.saveUserCredit(context, getUserCredit(context));
        }

        if (getActivate(context) != null) {
            AppPreferences.setActivate(context, getActivate(context));
        }

        if (getHost(context) != null) {
            AppPreferences.setHost(context, getHost(context));
        }

        if (getPort(context) != null) {
            AppPreferences.setPort(context, getPort(context));
        }

        if (getUserProfile(context) != null) {
            SecurePrefs.saveUserProfile(context, getUserProfile(context));

        }

        if (getTrustedDevice(context) != null) {
            SecurePrefs.saveTrustedDevice(context, getTrustedDevice(context));
        }

        if (!getInstallationId(context).isEmpty()) {
            SecurePrefs.saveInstallationId(context, getInstallationId(context));
        }

        if (getTrustedDeviceRequest(context) != null) {
            SecurePrefs.saveTrustedDeviceRequest(context, getTrustedDeviceRequest(context));
        }

        if (getLatestVersion(context) != 0) {
            AppPreferences.setLatestVersion(context, getLatestVersion(context));
        }

        // These three values are written even when absent from the legacy store, so their defaults
        // (0, true, false) are carried into AppPreferences.
        AppPreferences.setLatestVersion(context, getLatestVersion(context));
        AppPreferences.setFirstLogin(context, isFirstLogin(context));
        AppPreferences.setHasPrimaryDevice(context, hasPrimaryDevice(context));

        // commit writes synchronously, so the legacy keys are gone before setDataMigrated records
        // completion.
        getPrefs().edit().clear().commit();

        AppPreferences.setDataMigrated(context, true);
    }
}
