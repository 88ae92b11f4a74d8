/*
 * Tests the tenant's access jobs end to end: nearby doors found by beacons, the padlock of a
 * booked facility, and the bicycle rack. setUp seeds a backend with one facility slot starting
 * soon and starts it together with a proximity cloud holding both doors. It points the app at both
 * through system properties, clears the scan singleton and switches on Bluetooth and location.
 * tearDown clears those properties and stops the servers. Helpers log in, find views by text, read
 * the nearby-door list, advertise beacons until a condition holds and feed activity results back.
 */
package net.torlevia.tcc;

import static net.torlevia.tcc.FragmentHostTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.DeviceInfo;
import net.torlevia.tcc.nokemobilelibrary.NokeDeviceManagerService;
import net.torlevia.tcc.views.MessageDialogFragment;

import app.bluetooth.inject.ScanComponentHolder;
import app.proximity.di.ProximityServiceHolder;

import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.SecurePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.beacons.LocationBeacons;
import stubs.backend.BackendServer;
import stubs.bikelock.RackLock;
import stubs.proximitycloud.ProximityCloudServer;

/** Job 16: common-area doors near the phone (beacons) and the NOKE padlock; job 15: bicycle rack. */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The two door ids differ only in the last digit, and both are registered with the proximity
     * cloud in setUp.
     */
    private static final String GYM = "B9407F30F5F8466EAFF925556B57F111";
    private static final String POOL = "B9407F30F5F8466EAFF925556B57F112";

    private BackendServer backend;
    private ProximityCloudServer cloud;
    private final LocationBeacons beacons = new LocationBeacons();
    private MainActivity activity;
    private Context app;
    /**
     * The start of the slot in epoch milliseconds, used as the booking's "from" time.
     */
    private long slotStart;

    @Before
    public void setUp() throws Exception {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // BBQ Pit 1 (with its NOKE padlock) gets an hour-long slot that starts in five minutes
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(BackendServer.defaultSeed()))).getAsJsonObject();
        // Seconds are dropped, so LocalTime prints as hours and minutes. For example, at 10:07:42
        // the slot becomes "10:12-11:12".
        LocalTime start = LocalTime.now().plusMinutes(5).withSecond(0).withNano(0);
        JsonObject pit = seed.getAsJsonArray("facilities").get(0).getAsJsonObject();
        pit.add("timeSlots", JsonParser.parseString("[\"" + start + "-" + start.plusHours(1) + "\"]"));
        // Emptying closedDays means today is never closed for the facility.
        pit.add("closedDays", new JsonArray());
        // The slot's time on today's date in the system zone, as epoch milliseconds.
        slotStart = LocalDate.now().atTime(start).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The modified seed is written to a temporary file because BackendServer.start takes a
        // path.
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.write(seedFile, seed.toString().getBytes());
        backend = BackendServer.start(seedFile, null);
        // The app's two server properties both point at the same local backend.
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
        // The cloud is started with the id and token strings from the app's resources, so the
        // app's requests match.
        cloud = ProximityCloudServer.start(app.getString(R.string.proximity_app_id), app.getString(R.string.proximity_app_token));
        for (String door : new String[]{GYM, POOL}) cloud.addDevice(door, "tcc-ios-8ga", Collections.emptyMap());
        System.setProperty(ProximityServiceHolder.CLOUD_URL_PROPERTY, cloud.url());
        // The scan singleton is cleared so the scan graph is built again for this test's
        // application.
        java.lang.reflect.Field scan = ScanComponentHolder.class.getDeclaredField("instance");
        scan.setAccessible(true);
        scan.set(null, null);
        // A fixed Android ID keeps the device identifier the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e1b2d4a67");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    @After
    public void tearDown() {
        // The properties are cleared so later tests in the same JVM do not reach servers that have
        // stopped.
        System.clearProperty("tcc.backend");
        System.clearProperty("vakten.server");
        System.clearProperty(ProximityServiceHolder.CLOUD_URL_PROPERTY);
        System.clearProperty(QRSCannerActivity.CAMERA_SETTING);
        System.clearProperty("tcc.qrscanner.text");
        cloud.stop();
        backend.stop();
    }

    /** The tenant bob, logged in on an associated phone, at the home page with its door tiles. */
    private HomeFragment logInHome() throws Exception {
        // The associate check is set before logging in, so the phone counts as associated.
        SecurePrefs.setDrarezaAssociateCheck(true);
        activity = CondoJobsTest.loggedIn("bob", "bob-pass-2");
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // smartDevices is set once the home tiles have loaded.
        await(() -> home.smartDevices != null);
        return home;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text, or null
     * when none does.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A RecyclerView adds rows only after it is measured and laid out. The 1000x2000 layout leaves
     * room for the rows, and each row gives its tvDoorLock text. Only rows laid out are counted.
     */
    private static List<String> listed(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.rvAccessNearYouList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvDoorLock)).getText().toString());
        }
        return names;
    }

    /** Opens the common-area tile of the home page; returns the nearby-access dialog. */
    private Dialog openNearbyAccess(HomeFragment home) throws Exception {
        withText(home.getView().findViewById(R.id.rvSmartControls), "Common Access Area").performClick();
        // Running the main looper lets the click's dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Advertises the placed beacons until the dialog lists names (in the zone's order, which is none). */
    private void advertiseUntil(Dialog dialog, Set<String> names) throws Exception {
        // For up to 20 s, each pass advertises, sleeps 50 ms and runs the looper. The names are
        // compared as sets, and the final assert reports the list if the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (!names.equals(new HashSet<>(listed(dialog))) && System.currentTimeMillis() < end) {
            beacons.advertise();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(names, new HashSet<>(listed(dialog)));
    }

    @Test
    public void nearbyDoorsAreListedAndTheChosenOneUnlocks() throws Exception {
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeFragment home = logInHome();
        Dialog dialog = openNearbyAccess(home);
        // Both doors are placed within half a metre, so both are expected in the list.
        beacons.place(GYM, 0.3).place(POOL, 0.4);
        advertiseUntil(dialog, new HashSet<>(java.util.Arrays.asList("Gym door", "Pool gate")));
        // Placing POOL again at 9 m moves it away, and the list is expected to drop to the gym
        // door.
        beacons.place(POOL, 9.0);
        advertiseUntil(dialog, Collections.singleton("Gym door"));

        RecyclerView list = dialog.findViewById(R.id.rvAccessNearYouList);
        // The row is found by name because the list order is not fixed.
        list.getChildAt(listed(dialog).indexOf("Gym door")).findViewById(R.id.lockLayout).performClick();
        assertTrue(!dialog.isShowing());
        // The backend's unlock count for device 11 has to reach one.
        await(() -> backend.unlocks(11) == 1);
    }

    @Test
    public void missingLocationPermissionIsNamed() throws Exception {
        HomeFragment home = logInHome();
        // The permission is denied after login and before the tile is opened, so only the
        // nearby-access check sees it.
        shadowOf((android.app.Application) app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openNearbyAccess(home);
        // the wizard asks; the user declines
        Intent launch = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity prompt = AppHost.start((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        shadowOf(prompt).receiveResult(shadowOf(prompt).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is also the failure message, so a wrong toast shows what it said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("LOCATION_PERMISSION_NOT_GRANTED"));
    }

    /**
     * Null when no message dialog is shown or its view is not created yet.
     */
    private String alertMessage() {
        MessageDialogFragment alert = (MessageDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.class.getName());
        return alert == null || alert.getView() == null ? null
                : ((TextView) alert.getView().findViewById(R.id.tvErrorMsg)).getText().toString();
    }

    /** The padlock service the activity binds to. */
    private void padlockNearby() {
        // The binder is registered so that the activity's bindService reaches this service.
        NokeDeviceManagerService service = Robolectric.setupService(NokeDeviceManagerService.class);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, NokeDeviceManagerService.class), service.onBind(null));
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The MAC is the one in the padlock's DeviceInfo.
        NokeDeviceManagerService.placeLock("E4:1A:2C:00:00:31", "bbq1-lock-key");
    }

    @Test
    public void bookedFacilityPadlockOpensFromItsHomeTile() throws Exception {
        HomeFragment home = logInHome();
        JsonObject booking = new JsonObject();
        booking.add("facility", JsonParser.parseString("{\"id\":1}"));
        booking.addProperty("from", slotStart);
        // The booking covers exactly the hour-long slot: 3,600,000 ms after slotStart.
        booking.addProperty("to", slotStart + 3_600_000L);
        // The booking call runs at once, and it has to succeed before the home page is reloaded.
        assertTrue(ApiClient.create(APIService.class).bookFacility(16L, 101L, booking, null).execute().isSuccessful());
        activity.findViewById(R.id.ivHome).performClick();
        // The wait is for a new HomeFragment with loaded tiles, so the tiles reflect the booking
        // just made.
        await(() -> {
            androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return shown != home && shown instanceof HomeFragment && ((HomeFragment) shown).smartDevices != null;
        });
        padlockNearby();
        View tile = withText(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.rvSmartControls), "BBQ Pit 1 store");
        tile.performClick();
        // The alert text has to equal the unlock string before the backend count is checked.
        await(() -> app.getString(R.string.noke_alert_unlock).equals(alertMessage()));
        assertEquals(1, backend.unlocks(31));
    }

    @Test
    public void padlockOfAFacilityNotBookedStaysShut() throws Exception {
        logInHome();
        padlockNearby();
        // The unlock is started directly for device 31 with no booking made. The toast is expected
        // and no unlock is recorded.
        activity.startNokeUnlock(new Gson().fromJson(
                "{\"id\":31,\"name\":\"BBQ Pit 1 store\",\"vendor\":\"NOKE\",\"macAddress\":\"E4:1A:2C:00:00:31\"}", DeviceInfo.class));
        await(() -> "You have no access to this door now.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.unlocks(31));
    }

    /** Lets the lock advertise while the app's clock runs, until the condition holds (a minute of app time at most). */
    private static void untilNear(RackLock lock, BooleanSupplier condition) throws Exception {
        // At most 600 passes, each running 100 ms of looper time, give 60 s of app time. The 5 ms
        // sleeps let background threads run.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            lock.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void bicycleRackIsScannedBookedUnlockedAndReturned() throws Exception {
        // Waiting for the credit limit pref shows the rack rules were fetched before login.
        AppHost.start(MainActivity.class); // the log-in form fetches the rack rules
        await(() -> !AppPreferences.getPref(app, "BICYCLE_CREDIT_LIMIT").isEmpty());
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // 85 is read back as the returned booking's batteryLevel.
        RackLock lock = new RackLock("C0:00:00:00:01:01", 85);
        HomeFragment home = logInHome();
        RecyclerView tiles = home.getView().findViewById(R.id.rvSmartControls);
        tiles.layout(0, 0, 4000, 400); // scrolled along to the tile
        withText(tiles, "Bicycle Rack").performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManageBicycleRackFragment);
        activity.findViewById(R.id.txtNewBicycleRack).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BicycleRackFragment);

        // The rack's QR code holds its MAC address; the camera reads it.
        System.setProperty(QRSCannerActivity.CAMERA_SETTING, "stubs.camera.QrCamera");
        // The scanned text is the lock's MAC without colons: C0:00:00:00:01:01 becomes
        // C00000000101.
        System.setProperty("tcc.qrscanner.text", "C00000000101");
        scanRack();

        // Booked, unlocked over Bluetooth; the charging countdown (the grace period) counts down.
        TextView seconds = activity.findViewById(R.id.txtChargingTimerSec);
        // One opening, with the countdown shown, means the rack was booked and unlocked.
        untilNear(lock, () -> lock.opens() == 1 && activity.findViewById(R.id.chargingCountDownTimerLayout).isShown());
        assertEquals("R-01", ((TextView) activity.findViewById(R.id.txtRackNo)).getText().toString());
        assertEquals("14", ((TextView) activity.findViewById(R.id.txtChargingTimerMin)).getText().toString());
        String before = seconds.getText().toString();
        // A change in the seconds shows the countdown is running, and the locker timer has to show
        // the same seconds.
        untilNear(lock, () -> !before.contentEquals(seconds.getText()));
        assertEquals(seconds.getText().toString(), ((TextView) activity.findViewById(R.id.txtLockerTimerSec)).getText().toString());

        // Later the booking's row opens the rack screen again; to return, the lock opens again, the
        // bicycle will not lock, the issue is told and the booking ends.
        activity.onBackPressed();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManageBicycleRackFragment);
        RecyclerView bookings = activity.findViewById(R.id.recyclerview);
        await(() -> bookings.getAdapter() != null && bookings.getAdapter().getItemCount() == 1);
        // The one booking row is expected to bring back the rack screen with its unlock button.
        FragmentHostTest.firstRow(bookings).findViewById(R.id.txtReUnlockRack).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BicycleRackFragment);
        await(() -> activity.findViewById(R.id.txtReUnlockRack).isShown());
        activity.findViewById(R.id.txtReUnlockRack).performClick();
        // The second opening shows the release-booking layout, where an issue can be reported.
        untilNear(lock, () -> lock.opens() == 2 && activity.findViewById(R.id.releaseBicycleRackBookingLayout).isShown());
        reportIssue(lock, "The latch does not close");
        JsonObject returned = backend.returnedRackBookings().get(0);
        assertEquals("The latch does not close", returned.get("remarks").getAsString());
        assertEquals("85", returned.get("batteryLevel").getAsString());

        // Booked again, the bicycle will not lock straight after the unlock: the issue is told
        // on the same screen and the booking ends.
        activity.findViewById(R.id.txtDone).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManageBicycleRackFragment);
        activity.findViewById(R.id.txtNewBicycleRack).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BicycleRackFragment);
        // The camera properties are still set, so the same rack is scanned again.
        scanRack();
        // After the third opening the unlock button shows again, and the issue is reported from
        // this same screen.
        untilNear(lock, () -> lock.opens() == 3 && activity.findViewById(R.id.txtReUnlockRack).isShown());
        reportIssue(lock, "The chain is stuck");
        // No alert is expected, and the second returned booking holds the new remarks.
        assertEquals(null, alertMessage());
        assertEquals("The chain is stuck", backend.returnedRackBookings().get(1).get("remarks").getAsString());
    }

    private void scanRack() throws Exception {
        activity.findViewById(R.id.btnScanQRCode).performClick();
        // The scanner is started from the intent the activity launched for a result.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        QRSCannerActivity scanner = AppHost.start(QRSCannerActivity.class, scan);
        await(scanner::isFinishing);
        // Once the scanner finishes, its result code and intent are handed back to the activity.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private void reportIssue(RackLock lock, String issue) throws Exception {
        activity.findViewById(R.id.txtProblemInLocking).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etDescription)).setText(issue);
        dialog.findViewById(R.id.tvReleaseBooking).performClick();
        // The looper keeps running, with the lock advertising, until the Done button shows.
        untilNear(lock, () -> activity.findViewById(R.id.txtDone).isShown());
    }
}
