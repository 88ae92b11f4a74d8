/*
 * Keeps the FCM registration token in a private SharedPreferences file, together with the app
 * version it was saved under and a flag saying the server still needs the token.
 * saveRegistrationId writes the token and the version together. getRegistrationId treats a token
 * saved under a different version as missing.
 */
package net.torlevia.tcc.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;

public class PushPreferences {

    private final static String PREFS_NAME = "GCMPreferences";

    private final static String KEY_REGISTRATION_ID = "registration_id_fcm";
    private final static String KEY_APP_VERSION = "app_version";

    private final static String KEY_UPDATE_FCM = "update_FCM";
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // A missing token and an empty one both give "", so callers cannot tell the two apart.
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, "");

        DebugLog.logDebug(PREFS_NAME, "registrationId : " + registrationId);

        if (registrationId.isEmpty()) {
            DebugLog.logInfo(PREFS_NAME, "Registration not found.");
            return "";
        }

        // A missing version reads as Integer.MIN_VALUE and so fails the check below. Example: a
        // token saved under version 12 while the app now runs 13 yields "" until a new token is
        // saved.
        int registeredVersion = preferences.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = DateUtils.getAppVersion(context);

        if (registeredVersion != currentVersion) {
            DebugLog.logInfo(PREFS_NAME, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public static void setFcmUpdatePending(Context context, boolean updatePending) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_UPDATE_FCM, updatePending);
        // commit writes synchronously, so the flag is on disk before the method returns.
        editor.commit();
    }

    public static void saveRegistrationId(Context context, String regId) {
        SharedPreferences preferences = getPreferences(context);
        int appVersion = DateUtils.getAppVersion(context);
        DebugLog.logInfo(PREFS_NAME, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_REGISTRATION_ID, regId);
        // Storing the version alongside the token is what lets getRegistrationId reject the token
        // after an app update.
        editor.putInt(KEY_APP_VERSION, appVersion);
        editor.commit();
    }

}
