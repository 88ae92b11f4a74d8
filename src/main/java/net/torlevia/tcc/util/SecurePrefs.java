/*
 * Key-value store for session and device data, opened once by getPrefs. On API 23 and above it is
 * Android EncryptedSharedPreferences; on older devices, or when creating the encrypted store
 * throws, it is a plain private preferences file. Objects such as the user profile, credit and
 * trusted device are kept as Gson JSON strings and parsed again on each read. Most save methods
 * commit synchronously and return the result, and clearSession removes only the keys tied to a
 * signed-in user.
 */
package net.torlevia.tcc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.ArraySet;

import com.google.gson.Gson;

import java.util.Set;

import app.model.AssociationRecord;
import app.model.DeviceRecord;
import net.torlevia.tcc.SerializableMarker;
import net.torlevia.tcc.TccApplication;
import net.torlevia.tcc.model.Unit;
import net.torlevia.tcc.model.UserProfile;

public class SecurePrefs {

    public static final String TAG = "net.torlevia.tcc.m1.q";
    /**
     * Public and mutable, so code outside this class can read or replace the cached store;
     * getPrefs creates it only while it is null.
     */
    public static SharedPreferences securePrefs;

    /**
     * All five removals are applied in one synchronous commit whose success flag is returned;
     * user_credit, installation id, trusted device and SPH values remain.
     */
    public static boolean clearSession(Context context) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("user_profile");
        editor.remove("remember_me_cookie");
        editor.remove("cookies");
        editor.remove("has_primary_device");
        editor.remove("sedona_tems_accept");
        return editor.commit();
    }

    public static String getSphAcknowledgeEmail(Context context) {
        return getPrefs().getString("SPH_ACKNOWLEDGE_EMAIL", null);
    }

    public static Set<String> getCookies(Context context) {
        // A missing key returns a new empty set instead of null; a set returned for a stored key
        // belongs to the preferences and must not be modified.
        return getPrefs().getStringSet("cookies", new ArraySet<>());
    }

    public static String getInstallationId(Context context) {
        String id = getPrefs().getString("installation_id", "");
        // A missing or empty installation_id is logged and returned as an empty string.
        if (id.isEmpty()) {
            DebugLog.logInfo(TAG, "Installation not found.");
            return "";
        }

        return id;
    }

    public static String getRememberMeCookie(Context context) {
        return getPrefs().getString("remember_me_cookie", null);
    }

    public static String getSphConfiguration(Context context) {
        return getPrefs().getString("sph_configuration", null);
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one store. Any exception
     * while creating the encrypted store is logged to Crashlytics as text and not rethrown, and
     * the plain TCC_NEW_SECURE_FALLBACK file is used instead. The fallback is a separate file, so
     * values already in the encrypted store are not visible through it.
     */
    public static synchronized SharedPreferences getPrefs() {
        if (securePrefs == null) {
            try {
                // Encrypted preferences need API 23; older devices use plain preferences
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    securePrefs = androidx.security.crypto.EncryptedSharedPreferences.create("TCC_NEW_SECURE",
                            androidx.security.crypto.MasterKeys.getOrCreate(androidx.security.crypto.MasterKeys.AES256_GCM_SPEC),
                            TccApplication.getAppContext(),
                            androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                } else {
                    securePrefs = TccApplication.instance.getSharedPreferences("TCC_NEW_SECURE_FALLBACK", Context.MODE_PRIVATE);
                }
            } catch (Exception ex) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(ex.toString());
                securePrefs = TccApplication.instance.getSharedPreferences("TCC_NEW_SECURE_FALLBACK", Context.MODE_PRIVATE);
            }
        }
        return securePrefs;
    }

    public static DeviceRecord getTrustedDevice(Context context) {
        return new Gson().fromJson(getPrefs().getString("TRUSTED_DEVICE_DRAREZA", null), DeviceRecord.class);
    }

    public static AssociationRecord getTrustedDeviceRequest(Context context) {
        return new Gson().fromJson(getPrefs().getString("trusted_device_request", null), AssociationRecord.class);

    }

    public static SerializableMarker getUserCredit(Context context) {
        return new Gson().fromJson(getPrefs().getString("user_credit", null), SerializableMarker.class);
    }

    public static UserProfile getUserProfile(Context context) {
        return new Gson().fromJson(getPrefs().getString("user_profile", null), UserProfile.class);
    }

    public static boolean isDrarezaAssociateCheck() {
        return getPrefs().getBoolean("DRAREZA_ASSOCIATE_CHECK", false);
    }

    public static boolean hasNonGuestProfile(Context context) {
        UserProfile prof = getUserProfile(context);
        // True only when a profile with authentication exists and its user name is not RSVPGUEST,
        // compared without case; getUserName must be non-null, since equalsIgnoreCase is called on
        // it.
        return prof != null && prof.getAuthentication() != null && !prof.getAuthentication().getUserName().equalsIgnoreCase("RSVPGUEST");
    }

    public static void setDrarezaAssociateCheck(boolean value) {
        // Uses apply, so the write finishes asynchronously and no success flag is available,
        // unlike the commit-based savers.
        getPrefs().edit().putBoolean("DRAREZA_ASSOCIATE_CHECK", value).apply();
    }

    public static void saveSphConfiguration(Context context, String sphConfig) {

        DebugLog.logDebug(TAG, "sphConfig : " + sphConfig);

        SharedPreferences.Editor editor = getPrefs().edit();

        // A null or empty config removes the key, so getSphConfiguration then returns null rather
        // than an empty string.
        if (sphConfig != null && !sphConfig.isEmpty()) {
            editor.putString("sph_configuration", sphConfig).commit();
        } else {
            editor.remove("sph_configuration").commit();
        }
    }

    public static void saveSphAcknowledgeEmail(Context context, String sphEmail) {

        DebugLog.logDebug(TAG, "sphEmail : " + sphEmail);

        SharedPreferences.Editor editor = getPrefs().edit();

        // A null or empty email removes the key, the same rule as saveSphConfiguration.
        if (sphEmail != null && !sphEmail.isEmpty()) {
            editor.putString("SPH_ACKNOWLEDGE_EMAIL", sphEmail).commit();
        } else {
            editor.remove("SPH_ACKNOWLEDGE_EMAIL").commit();
        }
    }

    public static boolean saveTrustedDevice(Context context, DeviceRecord record) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Gson writes the text "null" for a null record, and reading that text back gives null
        // again.
        editor.putString("TRUSTED_DEVICE_DRAREZA", new Gson().toJson(record));
        return editor.commit();
    }

    public static boolean saveUserCredit(Context context, SerializableMarker credit) {
        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        editor.putString("user_credit", gson.toJson(credit));
        DebugLog.logDebug(TAG, "user profile : " + gson.toJson(credit));
        return editor.commit();
    }

    public static boolean saveUserProfile(Context context, UserProfile userProfile) {
        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        // When units is non-empty, its first element becomes the profile's unit before
        // serializing, which also changes the caller's object; userProfile must not be null.
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(userProfile.getUnits())) {
            userProfile.setUnit((Unit) userProfile.getUnits().get(0));
        }
        editor.putString("user_profile", gson.toJson(userProfile));
        DebugLog.logDebug(TAG, "user profile : " + gson.toJson(userProfile));
        return editor.commit();
    }

    public static boolean saveCookies(Context context, Set<String> cookies) {
        // Replaces the whole stored cookie set in one commit.
        return getPrefs().edit().putStringSet("cookies", cookies).commit();
    }

    public static boolean saveInstallationId(Context context, String installationId) {
        return getPrefs().edit().putString("installation_id", installationId).commit();
    }

    public static boolean saveRememberMeCookie(Context context, String rememberMeCookie) {
        return getPrefs().edit().putString("remember_me_cookie", rememberMeCookie).commit();
    }

    public static boolean saveTrustedDeviceRequest(Context context, AssociationRecord request) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("trusted_device_request", new Gson().toJson(request));
        return editor.commit();
    }
}
