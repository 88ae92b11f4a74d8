/*
 * Runs the intercom flow end to end under Robolectric. setUp clears the CallManager and
 * VipDatabase singletons, seeds the gateway with one entrance and routes the backend's activation
 * codes into it. It then binds the module service, logs a tenant in and waits until the intercom
 * has connected once. The first test checks the claimed code and the single registration, then
 * reconnects with a double tap on the logo and follows the entrance list into CallActivity. The
 * second test hands a push message to the messaging service, waits for a second registration,
 * rings the entrance and answers through the notification. Every start request the app makes for
 * ModuleService has to be run by hand through startModule.
 */
package net.torlevia.tcc;

import static net.torlevia.tcc.FragmentHostTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratetix.module.ModuleService;
import com.bratetix.module.api.CallManager;
import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.ui.call.CallActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;

import net.torlevia.tcc.fcm.MyFirebaseMessagingService;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.SecurePrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.intercom.IntercomGateway;

/** Job 29: the building intercom from the app, on the backend's activation code and the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class IntercomJobTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The entrance address that the gateway's address book lists and that the second test asks the
     * engine to ring.
     */
    private static final String ENTRANCE = "00000101";

    private Application app;
    private BackendServer backend;
    /**
     * Holds the one ModuleService instance; its binder is what bindService hands the app, and the
     * second test reads its foreground notification.
     */
    private ServiceController<ModuleService> service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulls each class's static "instance" field so the app builds new objects rather than
        // reusing ones from an earlier test in the same JVM; if either class lacks a field of that
        // name, getDeclaredField throws NoSuchFieldException and setup fails.
        for (Class<?> holder : new Class<?>[]{CallManager.class, VipDatabase.class}) {
            Field f = holder.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The reset comes before the entry is added, so earlier tests' registrations are dropped;
        // the tests' counts of 1 and 2 registrations rely on this.
        IntercomGateway gateway = IntercomGateway.get();
        gateway.reset();
        gateway.addEntry("entrance-address-book", new JSONObject().put("name", "Main gate").put("apt-address", ENTRANCE));
        backend = BackendServer.start();
        // Each activation code the backend issues is also added to the gateway, so the code the
        // phone claims is one the gateway knows.
        backend.onActivationCode(gateway::addActivationCode);
        // Both properties point the app's servers at the local backend; tearDown clears them
        // again.
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
        service = Robolectric.buildService(ModuleService.class).create();
        // Registers the created service's binder for this component, so a bindService call from
        // the app reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ModuleService.class),
                service.get().onBind(new Intent()));
        // The permission is granted before login, so it is already held when the module starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the tenant on an associated phone: each start connects the intercom
        SecurePrefs.setDrarezaAssociateCheck(true);
        SecurePrefs.saveInstallationId(app, "i-1");
        // a fresh install: no intercom code stored yet
        AppPreferences.saveValue(app, "COMELIT_SAVE", "");
        // With no activation stored, the phone has to claim a code from the backend during setup.
        AppPreferences.setActivate(app, "");
        activity = CondoJobsTest.loggedIn("bob", "bob-pass-2");
        // Logging in asks for the module service to start; the request is only recorded until
        // startModule runs it.
        startModule();
        // connected once (and released, as nobody asked for the list)
        waitFor(() -> "true".equals(AppPreferences.getValue(app, "COMELIT_SAVE")));
        // About a second of extra idling (50 rounds of 20 ms) lets the work queued after the first
        // connection finish before a test begins.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        service.destroy();
        System.clearProperty("tcc.backend");
        System.clearProperty("vakten.server");
        backend.stop();
    }

    /** The module's service is started by the call manager; the host runs the start here. */
    private void startModule() throws Exception {
        // A one-element array lets the lambda store the intent it polls for.
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Clearing the recorded starts means a later call waits for a new request rather than
        // finding this one again.
        shadowOf(app).clearStartedServices();
        service.withIntent(started[0]).startCommand(0, 1);
    }

    /**
     * Polls every 20 ms, idling the main looper between checks, for up to 20 seconds, then asserts
     * the last result. A condition that turns true on its third check returns after about 40 ms;
     * one that never does fails the test after the deadline.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(true, met);
    }

    @Test
    public void activatedIntercomListsTheEntranceAndCallsIt() throws Exception {
        // the phone claimed the unit's first free code and registered with the gateway
        assertEquals("40211937", AppPreferences.getActivate(activity));
        // Exactly one registration, because setUp reset the gateway before the only connection so
        // far.
        assertEquals(1, IntercomGateway.get().getPushRegistrations().size());

        // a double tap on the logo connects again and offers the entrances
        activity.findViewById(R.id.iconAppLogo).performClick();
        // Two synchronous clicks in a row make up the double tap.
        activity.findViewById(R.id.iconAppLogo).performClick();
        // The reconnect asks for the service to start again, and that request has to be run here
        // too.
        startModule();
        // The check also requires the list view, so an unrelated dialog does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rvComelitDeviceList) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView units = list.findViewById(R.id.rvComelitDeviceList);
        // A RecyclerView creates its child views only during layout; without measure and layout,
        // getChildAt(0) would return null.
        units.measure(0, 0);
        units.layout(0, 0, 1000, 2000);
        TextView entrance = units.getChildAt(0).findViewById(R.id.tvComelitDeviceName);
        assertEquals("Main gate", entrance.getText().toString());

        entrance.performClick();
        final Intent[] screen = new Intent[1];
        // Each poll consumes one recorded activity start, so starts of other activities are
        // skipped until CallActivity appears.
        waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null
                && CallActivity.class.getName().equals(screen[0].getComponent().getClassName()));
    }

    @Test
    public void pushedDoorCallRingsAndIsAnswered() throws Exception {
        // This is the only registration at this point, the one made during setUp.
        JSONObject registration = IntercomGateway.get().getPushRegistrations().get(0);
        // The connection info is one direct, public entry on loopback, with TCP and UDP both on
        // port 64100.
        JSONObject direct = new JSONObject().put("type", "direct").put("scope", "public").put("ip", "127.0.0.1")
                .put("tcp-port", 64100).put("udp-port", 64100);
        // The push carries the registration's profile-id, and a data field with the connection
        // info and call id "1" as a JSON string.
        RemoteMessage push = new RemoteMessage.Builder("app")
                .addData("profile-id", registration.getString("profile-id"))
                .addData("data", new JSONObject().put("connection-info", new JSONArray().put(direct)).put("call-id", "1").toString())
                .build();
        // The message goes straight to onMessageReceived, as if the messaging library had
        // delivered it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        startModule();
        // the entrance rings once the pushed connection is up (registered again)
        waitFor(() -> IntercomGateway.get().getPushRegistrations().size() == 2);
        // The engine singleton has to be the test engine class here, or the cast throws
        // ClassCastException.
        stubs.intercom.IntercomEngine engine = (stubs.intercom.IntercomEngine) com.bratetix.vipcomelit.VipComelitEngine.getInstance();
        // the phone's default ringtone, which the module plays when a call comes in
        android.net.Uri ring = android.net.Uri.parse("content://media/internal/audio/media/1");
        // The default ringtone is set, and MediaInfo registers it with a 1000 ms duration and no
        // preparation delay so ShadowMediaPlayer can play it.
        android.media.RingtoneManager.setActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE, ring);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, ring),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // -1 means no call yet; ring returns -1 until the entrance can ring, then an id that
        // getCall looks up.
        int[] fsm = {-1};
        waitFor(() -> (fsm[0] = engine.ring(ENTRANCE)) != -1);
        // on this Android version an incoming call shows as a call notification; answering connects it
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null
                && shadowOf(service.get()).getLastForegroundNotification().actions != null);
        // Sending the first action's PendingIntent answers the call, and the wait below checks
        // that the engine marks it connected.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        waitFor(() -> engine.getCall(fsm[0]) != null && engine.getCall(fsm[0]).connected);
    }
}
