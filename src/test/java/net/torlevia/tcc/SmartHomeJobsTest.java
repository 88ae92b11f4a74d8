/*
 * Drives the running app end to end under Robolectric against a local backend server and a local
 * device socket server. Each test opens a screen from the home tiles or the overview, presses a
 * control, and checks both that the backend stored the new state and that the screen follows it.
 * setUp logs a resident in through the app's own API client and stores the profile, trusted phone
 * and session flags, so MainActivity starts on HomeFragment with its device list synced. Changes
 * made elsewhere go straight to the backend over HTTP with the app's own cookies. The tests first
 * wait for the socket subscription so the resulting push is not lost.
 */
package net.torlevia.tcc;

import static net.torlevia.tcc.FragmentHostTest.awaitInTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.model.DeviceRecord;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.HttpClientProvider;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.MessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.devicesocket.DeviceSocketServer;

/** Jobs 4, 17-28: the home tiles, the smart-home overview and each device screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeJobsTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Both servers are started fresh in setUp and stopped in tearDown, so each test begins from
     * BackendServer.defaultSeed().
     */
    private BackendServer backend;
    private DeviceSocketServer socket;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The socket server starts first because the backend is handed it, to announce device
        // changes on it.
        socket = DeviceSocketServer.start();
        backend = BackendServer.start(BackendServer.defaultSeed(), null, socket);
        // These properties point the app at the local servers' addresses; they must be set before
        // the login call and before MainActivity starts, and tearDown clears them.
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
        System.setProperty("tcc.socket.url", socket.url());
        // A tenant logged in on a trusted, associated phone whose device session was renewed,
        // stored as LoginFragment and the device-session check store them.
        Context context = RuntimeEnvironment.getApplication();
        JsonObject login = new JsonObject();
        login.addProperty("username", "bob");
        login.addProperty("password", "bob-pass-2");
        login.addProperty("userTypeTag", "RESIDENT");
        login.addProperty("condoCode", "TCC");
        // execute() runs the call on this thread, so the profile exists before it is stored; if
        // the login is refused, body() is null and the next lines throw.
        UserProfile profile = ApiClient.create(APIService.class).login(login).execute().body();
        // A minimal trusted-phone record holding only an id and an installation id; the same
        // object goes into the profile and into SecurePrefs.
        DeviceRecord phone = new Gson().fromJson("{\"id\":1,\"installationId\":\"i-1\"}", DeviceRecord.class);
        profile.setTrustedDevice(phone);
        SecurePrefs.saveTrustedDevice(context, phone);
        SecurePrefs.saveUserProfile(context, profile);
        SecurePrefs.setDrarezaAssociateCheck(true);
        AppPreferences.saveValue(context, "DRAREZA_SESSION_RENEWED", "true");
        activity = AppHost.start(MainActivity.class);
        // Setup is complete only when HomeFragment is showing and the content provider holds the
        // 11 seeded device rows, meaning the first device sync has been written locally.
        awaitInTime(() -> shown() instanceof HomeFragment && devices() == 11);
    }

    @After
    public void tearDown() throws Exception {
        // Stops both servers and clears the properties so the next test starts its own.
        backend.stop();
        socket.stop();
        System.clearProperty("tcc.backend");
        System.clearProperty("vakten.server");
        System.clearProperty("tcc.socket.url");
    }

    /**
     * Idles the main looper first so pending fragment transactions and posted UI work run before
     * the container is read; callers poll it, so it may return null or an older fragment until a
     * transition completes.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Counts the device table's rows through the app's content provider; -1 means the query
     * returned no cursor, which never equals the count setUp waits for.
     */
    private int devices() {
        try (Cursor c = activity.getContentResolver().query(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                null, null, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    /** Taps the home tile with that label and waits for the screen it opens. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T openTile(int label, Class<T> screen) throws Exception {
        // Searches the tile adapter rather than the RecyclerView's children: each position is
        // bound into a freshly created holder, so tiles outside the laid-out area are found too,
        // and clicking that holder's view runs the listener bound for that position. If no label
        // matches, nothing is clicked and the wait below times out.
        RecyclerView tiles = shown().getView().findViewById(R.id.rvSmartControls);
        String text = activity.getString(label);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) tiles.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(tiles, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            // Each tile's item view is itself the TextView carrying the label.
            if (text.contentEquals(((TextView) holder.itemView).getText())) {
                holder.itemView.performClick();
                break;
            }
        }
        // The requested screen must be the one in the container and its view must be visible, not
        // merely created.
        awaitInTime(() -> screen.isInstance(shown()) && shown().getView() != null
                && shown().getView().getVisibility() == View.VISIBLE);
        // the sync that the screen started has answered (a later push is not overwritten by it)
        awaitInTime(() -> HttpClientProvider.getClient().dispatcher().runningCallsCount() == 0);
        return screen.cast(shown());
    }

    /** The stored state of a device in the backend stand-in, as the app reads it back. */
    private JsonObject stored(long id) throws Exception {
        return JsonParser.parseString(entity(id).get("data").getAsString()).getAsJsonObject();
    }

    /**
     * Fetches the whole device list of unit 101 in condo 16, with the app's stored cookies joined
     * by "; " into one Cookie header, and picks the entity with the given id; an unknown id fails
     * the test instead of returning null.
     */
    private JsonObject entity(long id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.origin()
                + "/tcc/api/condos/16/condo-units/101/smartthings-devices").openConnection();
        c.setRequestProperty("Cookie", String.join("; ", SecurePrefs.getCookies(activity)));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        for (com.google.gson.JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("entities")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no device " + id);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Polls the stored value for up to 10 s, idling the main looper every 20 ms so the app's
     * UI-thread work keeps running; the final assertEquals turns a timeout into a failure that
     * shows the expected and the last stored value.
     */
    private void awaitStored(long id, String key, String value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!value.equals(stored(id).get(key).getAsString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(value, stored(id).get(key).getAsString());
    }

    /** Changes a device from elsewhere (another phone): the backend announces it on the device socket. */
    private void changeElsewhere(long id, String key, String value) throws Exception {
        JsonObject command = new JsonObject();
        command.addProperty(key, value);
        JsonObject body = new JsonObject();
        body.addProperty("data", command.toString());
        HttpURLConnection c = (HttpURLConnection) new URL(backend.origin()
                + "/tcc/api/condos/16/condo-units/101/smartthings-devices/" + id).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Cookie", String.join("; ", SecurePrefs.getCookies(activity)));
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Opens a device screen from its home tile, sends "on" (the command reaches the backend and the
     * screen follows), then a change made elsewhere reaches the screen through the device socket.
     */
    private Fragment control(int tile, Class<? extends Fragment> screen, long id, String type,
                             int onId, String on, int offId, String off) throws Exception {
        Fragment shown = openTile(tile, screen);
        View onButton = shown.getView().findViewById(onId);
        View offButton = shown.getView().findViewById(offId);
        // The waits in this method show the screen enabling only the button for the state the
        // device is not in, so on becomes clickable once the first sync has shown the device as
        // off.
        awaitInTime(onButton::isEnabled);
        onButton.performClick();
        awaitStored(id, "status", on);
        // Once the backend holds the new state, the screen must flip: off enabled, on disabled.
        awaitInTime(() -> offButton.isEnabled() && !onButton.isEnabled());

        // A change made before the screen subscribes to its type's topic would be announced to
        // nobody, so the test waits for a subscriber first.
        awaitInTime(() -> socket.subscriberCount("/topic/condo-units/101/deviceType/" + type) > 0);
        changeElsewhere(id, "status", off);
        // The pushed status must flip the buttons back.
        awaitInTime(() -> onButton.isEnabled() && !offButton.isEnabled());
        return shown;
    }

    @Test
    public void airconTurnsOn() throws Exception {
        // Each call passes the tile label, the expected screen, the device id in the seeded
        // backend, its socket topic type, then the button and status value for on and for off.
        control(R.string.aircon, AirconFragment.class, 2, "AIRCON", R.id.tvAcOn, "on", R.id.tvAcOff, "off");
    }

    @Test
    public void blindsOpen() throws Exception {
        control(R.string.blinds, BlindFragment.class, 5, "BLINDS", R.id.tvBlindOn, "on", R.id.tvBlindOff, "off");
    }

    @Test
    public void waterHeaterTurnsOn() throws Exception {
        control(R.string.heater, HeaterFragment.class, 6, "WATER_HEATER", R.id.tvHeaterOn, "on", R.id.tvHeaterOff, "off");
    }

    @Test
    public void lightTurnsOn() throws Exception {
        control(R.string.lightings, LightFragment.class, 1, "COLOR_CONTROL", R.id.tvLightOn, "on", R.id.tvLightOff, "off");
    }

    @Test
    public void doorUnlocks() throws Exception {
        // The lock's states are unlocked and locked rather than on and off.
        control(R.string.door_lock, LockFragment.class, 3, "LOCK", R.id.tvUnlock, "unlocked", R.id.tvLock, "locked");
    }

    @Test
    public void aSessionThatExpiredOnADeviceScreenAsksToLogInAgain() throws Exception {
        // Emptying the stored cookies makes the refresh request go out without a session, and the
        // refusal must surface as the log-in-again dialog.
        Fragment lock = openTile(R.string.door_lock, LockFragment.class);
        SecurePrefs.saveCookies(activity, java.util.Collections.emptySet());
        lock.getView().findViewById(R.id.tvRefresh).performClick();
        // The dialog is found by its class name used as tag, and counts only once its view shows
        // the msg_require_login text.
        awaitInTime(() -> {
            MessageDialogFragment alert = (MessageDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(MessageDialogFragment.class.getName());
            return alert != null && alert.getView() != null && activity.getString(R.string.msg_require_login)
                    .contentEquals(((TextView) alert.getView().findViewById(R.id.tvErrorMsg)).getText());
        });
    }

    @Test
    public void speakerPlaysAndKeepsItsPresets() throws Exception {
        // The speaker reports playing and paused rather than on and off.
        Fragment speaker = control(R.string.speakers, SpeakerFragment.class, 8, "MUSIC_PLAYER", R.id.tvSpeakerOn, "playing", R.id.tvSpeakerOff, "paused");
        android.widget.Spinner presets = speaker.getView().findViewById(R.id.spPreset);
        // Choosing the second preset must be stored with only that preset selected; the comparison
        // is on exact JSON text, so field order and both labels matter.
        presets.setSelection(1);
        awaitInTime(() -> {
            try {
                return stored(8).getAsJsonArray("presets").toString()
                        .equals("[{\"label\":\"Morning jazz\",\"selected\":false},{\"label\":\"News radio\",\"selected\":true}]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void tvTurnsOn() throws Exception {
        control(R.string.smart_tv, TvFragment.class, 9, "TV", R.id.tvTvOn, "on", R.id.tvTvOff, "off");
    }

    /**
     * Waits until the app subscribes to the per-type topic for unit 101, before any change is made
     * elsewhere.
     */
    private void awaitSubscribed(String type) throws Exception {
        awaitInTime(() -> socket.subscriberCount("/topic/condo-units/101/deviceType/" + type) > 0);
    }

    @Test
    public void contactSensorShowsTheDoorOpening() throws Exception {
        ContactSensorFragment screen = openTile(R.string.contact_sensor, ContactSensorFragment.class);
        // The screen first shows the seeded closed state, then the pushed open state.
        awaitInTime(() -> text(screen, R.id.tvContactSensorStatus).equals("Status: closed"));
        awaitSubscribed("OC_SENSOR");
        changeElsewhere(7, "status", "open");
        awaitInTime(() -> text(screen, R.id.tvContactSensorStatus).equals("Status: open"));
    }

    @Test
    public void motionSensorShowsMotion() throws Exception {
        MotionSensorFragment screen = openTile(R.string.motion_sensor, MotionSensorFragment.class);
        awaitInTime(() -> text(screen, R.id.tvMotionSensorStatus).equals("Motion detected no"));
        awaitSubscribed("MOTION_SENSOR");
        changeElsewhere(10, "status", "active");
        // trim() lets the new text carry leading or trailing spaces.
        awaitInTime(() -> text(screen, R.id.tvMotionSensorStatus).trim().equals("Motion detected"));
    }

    @Test
    public void homeShowsTheUnitsControlsAndNotification() throws Exception {
        HomeFragment home = (HomeFragment) shown();
        RecyclerView tiles = home.getView().findViewById(R.id.rvSmartControls);
        // The adapter may hold more tiles than the labels array, so only a lower bound is checked.
        assertTrue(tiles.getAdapter().getItemCount() >= activity.getResources().getStringArray(R.array.smart_control_labels).length);
        // endsWith allows any prefix before the seeded notification text.
        awaitInTime(() -> text(home, R.id.tvNotification).endsWith("Water supply to Block 1 will be interrupted on Saturday from 9am to 12pm."));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void overviewTogglesADeviceAndRunsAScene() throws Exception {
        // The overview opens from the activity's own button rather than from a tile.
        activity.findViewById(R.id.btnSmartControls).performClick();
        awaitInTime(() -> shown() instanceof SmartControlFragment2 && shown().getView().getVisibility() == View.VISIBLE);
        View overview = shown().getView();
        View switchOff = overview.findViewById(R.id.tvSwitchOff);
        android.widget.Spinner switches = overview.findViewById(R.id.spSwitch);
        // The switch spinner is filled and the off button enabled only once the overview has
        // loaded the devices.
        awaitInTime(() -> switches.getCount() > 0 && switchOff.isEnabled());
        switchOff.performClick();
        awaitStored(4, "status", "off");

        // "Welcome home" turns the aircon on; the overview learns it from the device socket.
        View acOn = overview.findViewById(R.id.tvAcOn);
        awaitInTime(acOn::isEnabled);
        // Unlike the device screens, the overview listens on the unit-wide devices topic, so that
        // subscription is the one awaited.
        awaitInTime(() -> socket.subscriberCount("/topic/condo-units/101/devices") > 0);
        RecyclerView scenes = activity.findViewById(R.id.lvScenes);
        // The seeded backend holds two scenes.
        awaitInTime(() -> scenes.getAdapter() != null && scenes.getAdapter().getItemCount() == 2);
        // The scene list sits in the host's collapsed bottom sheet: its rows are bound as it binds them.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) scenes.getAdapter();
        // Every row is bound and the loop does not stop at the match, so any other row also named
        // Welcome home would be activated as well.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(scenes, adapter.getItemViewType(position));
            adapter.bindViewHolder(row, position);
            if ("Welcome home".contentEquals(((TextView) row.itemView.findViewById(R.id.tvScene)).getText())) {
                row.itemView.findViewById(R.id.tvActivate).performClick();
            }
        }
        // The scene must store aircon 2 as on, and the overview's on button must then turn
        // disabled.
        awaitStored(2, "status", "on");
        awaitInTime(() -> !acOn.isEnabled());
    }

    @Test
    public void sceneTileOpensTheOlderOverviewWhoseLockOpensTheDoorScreen() throws Exception {
        // The scene tile shows SmartControlFragment2; the older overview is then put into the
        // container by hand.
        openTile(R.string.scene_controls, SmartControlFragment2.class);
        // The older overview, as HomeFragment opens it for scenes, and its door screen.
        androidx.fragment.app.FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.container, SmartControlFragment.newInstance(null, true)).commit();
        awaitInTime(() -> shown() instanceof SmartControlFragment && shown().getView().getVisibility() == View.VISIBLE);
        // Denied permissions send the user to the app's settings.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[ask.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, denied);
        Intent settings;
        do {
            settings = shadowOf(activity).getNextStartedActivity();
        } while (settings != null && !android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertTrue(settings != null);
        // From the older overview the door detail button opens MainDoorFragment, which controls
        // device 3 like LockFragment.
        shown().getView().findViewById(R.id.btnDoorDetail).performClick();
        awaitInTime(() -> shown() instanceof MainDoorFragment && shown().getView().getVisibility() == View.VISIBLE);
        MainDoorFragment door = (MainDoorFragment) shown();
        View unlock = door.getView().findViewById(R.id.tvUnlock);
        awaitInTime(unlock::isEnabled);
        unlock.performClick();
        awaitStored(3, "status", "unlocked");
        awaitSubscribed("LOCK");
        changeElsewhere(3, "status", "locked");
        // After the lock arrives from elsewhere, unlock becomes usable again.
        awaitInTime(unlock::isEnabled);
    }

    @Test
    public void cameraTileOpensTheOlderOverviewWithOnlyTheCameraSection() throws Exception {
        View camera = openTile(R.string.camera, SmartControlFragment.class).getView().findViewById(R.id.camera_section);
        awaitInTime(camera::isShown);
        ViewGroup sections = (ViewGroup) camera.getParent();
        // Every other RelativeLayout among the camera section's siblings must be hidden; children
        // of other view types are not checked.
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            assertTrue(section == camera || !(section instanceof android.widget.RelativeLayout) || !section.isShown());
        }
    }

    @Test
    public void airconRoutineIsSwitchedOnForADay() throws Exception {
        AirconFragment aircon = openTile(R.string.aircon, AirconFragment.class);
        RecyclerView days = aircon.getView().findViewById(R.id.lvDays);
        // Seven day rows must be listed; the second wait needs the first row laid out so its
        // holder exists.
        awaitInTime(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 7);
        awaitInTime(() -> days.findViewHolderForAdapterPosition(0) != null);
        days.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvEdit).performClick();
        awaitInTime(() -> shown() instanceof RoutineScheduleFragment && shown().getView() != null);
        android.widget.ToggleButton routine = shown().getView().findViewById(R.id.btnRoutine);
        // The routine toggle starts unchecked; one click must switch it on.
        awaitInTime(() -> routine.getVisibility() == View.VISIBLE && !routine.isChecked());
        routine.performClick();
        awaitInTime(() -> {
            try {
                // Matches the text "enabled":true anywhere in the device entity's JSON, not only
                // inside its data field.
                return entity(2).toString().contains("\"enabled\":true");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void switchTurnsOff() throws Exception {
        // The switch runs the other way: the first command is off, through tvSwitchOff, and the
        // change from elsewhere is on.
        control(R.string.switches, SwitchFragment.class, 4, "SWITCH", R.id.tvSwitchOff, "off", R.id.tvSwitchOn, "on");
    }
}
