package net.torlevia.tcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.SecurePrefs;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The part of the OS that Robolectric, the app's host here, leaves out. As a rule, each test starts
 * as a fresh app process (the app's static preference files dropped, the manifest's content
 * providers created, as Android does before the app runs); activities started here end as on a
 * phone (pause, stop, destroy) when the test ends; {@link #allowAll} answers a permission prompt.
 * {@link ShadowJobIntentService} (set for every test in robolectric.properties) runs enqueued work as
 * the JobScheduler would.
 */
public class AppHost extends ExternalResource {

    /**
     * Runs enqueued JobIntentService work on the main looper's next turn (the host's JobScheduler
     * never runs jobs), so work queued while a screen is being created runs after it, as on a device.
     */
    @Implements(JobIntentService.class)
    public static class ShadowJobIntentService {
        @Implementation
        protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    JobIntentService service = Robolectric.setupService(cls.asSubclass(JobIntentService.class));
                    Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        AppPreferences.prefs = null;
        SecurePrefs.securePrefs = null;
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Starts an activity as the launcher or another screen would (created, started, resumed). */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /**
     * The user allows all on the phone's prompt for the activity's last permission request. A phone
     * of this SDK grants only what the manifest declares for it, and external storage only to an app
     * that targets 28 or lower.
     */
    public static void allowAll(Activity activity) throws PackageManager.NameNotFoundException {
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        PackageInfo app = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        int[] results = new int[ask.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = ask.requestedPermissions[i];
            if (Arrays.asList(app.requestedPermissions).contains(permission)
                    && (!permission.endsWith("_EXTERNAL_STORAGE") || app.applicationInfo.targetSdkVersion <= 28)) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        shadowOf(activity).getNextStartedActivityForResult(); // the prompt, answered here
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
    }

    @Override
    protected void after() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isDestroyed()) {
                started.get(i).pause().stop().destroy();
            }
        }
        started.clear();
    }
}
