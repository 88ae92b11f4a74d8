package net.torlevia.tcc;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.HttpClientProvider;
import net.torlevia.tcc.util.LegacyPrefsMigrator;
import net.torlevia.tcc.util.SecurePrefs;

import app.drareza.core.log.Constants;
import app.request.RequestHolder;
import app.request.ServiceRequest;
import app.vakten.VaktenWrapper;
import com.drareza.vakten.lib.VaktenException;

/**
 * The application: gives the app context to code that has none, tracks whether any activity is
 * on screen, and sets up the push channel, the beacon cloud credentials and the device-session
 * library.
 */
public class TccApplication extends Application {

    private static final String TAG = "TccApplication";

    /**
     * Base of the backend paths the device-session library appends, e.g.
     * "authentications/7/device/renew".
     */
    private static final String BACKEND_URL = "https://www.condo.example/tcc/api/";

    public static TccApplication instance;

    /**
     * True while at least one activity of the app is started.
     */
    public static boolean isInForeground;

    private static int startedActivities;

    /**
     * Cloud credentials of the beacon service, read by the nearby-access dialog.
     */
    public com.estimote.proximity_sdk.api.a proximityApi;

    private FirebaseAnalytics analytics;

    public static TccApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Firebase is set up first, as its start-up provider would on a device, because the
        // preference stores below report their errors to it.
        FirebaseApp.initializeApp(this);

        registerActivityLifecycleCallbacks(new ForegroundTracker());

        createNotificationChannel();

        proximityApi = new com.estimote.proximity_sdk.api.a(getString(R.string.proximity_app_id),
                getString(R.string.proximity_app_token));

        // Values of the older preference store are copied once. A failure leaves the flag unset,
        // so the copy is tried again on the next start.
        if (!AppPreferences.isDataMigrated(this)) {
            try {
                LegacyPrefsMigrator.migrate(this);
            } catch (Exception e) {
                DebugLog.logErrorException(TAG, "Could not migrate the legacy preferences", e);
            }
        }
    }

    public synchronized FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    /**
     * Points the device-session library at the backend for the logged-in resident's unit. The
     * request counts as enabled once the resident has a primary phone, so a new phone is asked for
     * an additional code. Nothing is set without a stored profile that has a unit.
     */
    public void configureBackend() {
        UserProfile profile = SecurePrefs.getUserProfile(this);
        if (profile == null || profile.getUnit() == null || profile.getAuthentication() == null) {
            DebugLog.logInfo(TAG, "No profile to configure the backend for.");
            return;
        }
        ServiceRequest request = new ServiceRequest(BACKEND_URL, Constants.Kind.CONDO_WITH_ID.name(),
                profile.getUnit().getCondoId(), profile.getUnit().getId(),
                profile.getAuthentication().getId(), AppPreferences.hasPrimaryDevice(this),
                HttpClientProvider.getClient());
        RequestHolder.getInstance().setRequest(request);
    }

    /**
     * Sets up the device-session library before its session check runs.
     */
    public void initDrareza() {
        configureBackend();
        try {
            VaktenWrapper.getInstance(this);
        } catch (VaktenException e) {
            DebugLog.logErrorException(TAG, "Could not start the device-session library", e);
        }
    }

    /**
     * Creates the channel that push notifications are shown in. Channels exist from API 26.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.notifications), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Keeps isInForeground up to date by counting started activities.
     */
    private static class ForegroundTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            isInForeground = true;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0) {
                startedActivities--;
            }
            isInForeground = startedActivities > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
