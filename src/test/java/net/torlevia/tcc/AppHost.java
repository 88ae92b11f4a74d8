package net.torlevia.tcc;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.SecurePrefs;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The part of the OS that Robolectric, the app's host here, leaves out. As a rule, each test starts
 * as a fresh app process (the app's static preference files dropped, the manifest's content
 * providers created, as Android does before the app runs); activities started here end as on a
 * phone (pause, stop, destroy) when the test ends. {@link ShadowJobIntentService} (set for every
 * test in robolectric.properties) runs enqueued work as the JobScheduler would.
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
