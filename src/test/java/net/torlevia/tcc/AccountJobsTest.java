/*
 * Drives the account screens end to end against a local backend that is started fresh for each
 * test. setUp waits for the shared HTTP client to drain, starts the backend, points both backend
 * system properties at its origin and launches MainActivity; tearDown undoes those steps. Tests
 * act through view clicks, then poll with await until the expected fragment, alert text or stored
 * profile appears. Small helpers read the fragment in the main container and the message dialog
 * found by its class-name tag. logIn clears the terms dialog, logInAlice also seeds a trusted
 * device so login ends on the home page, and open walks the bottom bar and its menus.
 */
package net.torlevia.tcc;

import static net.torlevia.tcc.FragmentHostTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.drareza.associate.DrarezaAuthFragment;
import app.model.DeviceRecord;

import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Notification;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.HttpClientProvider;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.MessageDialogFragment;

import nl.qbusict.cupboard.CupboardFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.backend.BackendServer;

/** Jobs 1, 2, 5, 32-34, 36: log in, reset password, notifications, profile, password, trusted device, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Rule
    public final AppHost host = new AppHost();

    private BackendServer backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // calls left by earlier tests finish (against no backend) before this test's backend starts
        OkHttpClient client = HttpClientProvider.getClient();
        // Polling stops after five seconds even if calls remain, so a stuck call cannot hang the
        // suite; the loop only delays and never cancels a call.
        long end = System.currentTimeMillis() + 5000;
        while (client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Runs the main-looper callbacks that those finished calls posted, so they are handled
        // before this test's activity exists.
        shadowOf(Looper.getMainLooper()).idle();
        backend = BackendServer.start();
        // Both properties get the same origin, and both are set before the activity is started.
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
        activity = AppHost.start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Cleared so that a later test which does not set them sees no stale origin from this
        // backend.
        System.clearProperty("tcc.backend");
        System.clearProperty("vakten.server");
        backend.stop();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Null when no message dialog is showing; the dialog is looked up by its class name used as
     * the tag.
     */
    private MessageDialogFragment alert() {
        return (MessageDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.class.getName());
    }

    /**
     * Returns null both when no dialog exists and when its view is not yet created, so await can
     * poll it before the dialog appears.
     */
    private String alertMessage() {
        MessageDialogFragment alert = alert();
        return alert == null || alert.getView() == null ? null
                : ((TextView) alert.getView().findViewById(R.id.tvErrorMsg)).getText().toString();
    }

    /**
     * Unlike alertMessage, this assumes the dialog and its view exist, so call it only after
     * alertMessage has returned non-null.
     */
    private String title() {
        return ((TextView) alert().getView().findViewById(R.id.tvDialogTitle)).getText().toString();
    }

    /** Fills the login form, agrees to the terms shown on a first login and waits for the answer. */
    private void logIn(String user, String password) {
        Fragment login = shown();
        ((EditText) login.getView().findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.getView().findViewById(R.id.etPassword)).setText(password);
        login.getView().findViewById(R.id.btnLogin).performClick();
        // Idling lets the login click post its work and show the terms dialog. The latest dialog
        // is taken to be the terms dialog, so the next line throws if no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btnAgree).performClick();
    }

    @Test
    public void residentLogsInAndGoesHome() throws Exception {
        logIn("alice", "alice-pass-1");
        // The stored profile appears only after the login answer is handled, so the test polls for
        // it rather than reading it at once.
        await(() -> SecurePrefs.getUserProfile(activity) != null);
        assertEquals(101L, (long) SecurePrefs.getUserProfile(activity).getUnit().getId());
        // keys collected: goHome runs the device-session check on the way to the home page
        await(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(DrarezaAuthFragment.class.getCanonicalName()) != null);
    }

    @Test
    public void residentWithoutKeysIsLoggedOut() throws Exception {
        logIn("carol", "carol-pass-3");
        // The key-collection message in the alert marks the refusal. Confirming it finishes the
        // activity, clears the stored profile and starts MainActivity again, as the next three
        // lines check.
        await(() -> activity.getString(R.string.msg_key_collection).equals(alertMessage()));
        alert().getView().findViewById(R.id.tvDialogOk).performClick();
        await(() -> activity.isFinishing());
        assertNull(SecurePrefs.getUserProfile(activity));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void residentWhoseUnitHasNoKeyRecordIsStoppedToo() throws Exception {
        // Loads the default seed, drops keyCollection from the second entry of units, writes the
        // result to a temporary file and restarts the backend on that file.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(BackendServer.defaultSeed()))).getAsJsonObject();
        seed.getAsJsonArray("units").get(1).getAsJsonObject().remove("keyCollection");
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.write(seedFile, seed.toString().getBytes());
        backend.stop();
        backend = BackendServer.start(seedFile, null);
        // The restarted backend has a new origin, so both properties are set again before logging
        // in.
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
        logIn("carol", "carol-pass-3");
        await(() -> activity.getString(R.string.msg_key_collection).equals(alertMessage()));
    }

    @Test
    public void resetPasswordIsConfirmed() throws Exception {
        // The reset link replaces the login fragment in the container; the idle lets that
        // transaction run before shown() is read.
        shown().getView().findViewById(R.id.tvResetPwd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment reset = shown();
        assertTrue(String.valueOf(reset), reset instanceof ResetPasswordFragment);
        ((EditText) reset.getView().findViewById(R.id.etUserId)).setText("bob");
        reset.getView().findViewById(R.id.btnConfirm).performClick();
        await(() -> alertMessage() != null);
        // A confirmed reset shows the success title, and dismissing it returns to the login
        // fragment.
        assertEquals(activity.getString(R.string.success), title());
        alert().getView().findViewById(R.id.tvDialogOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof LoginFragment);
    }

    @Test
    public void resetPasswordOfAnUnknownUserShowsTheError() throws Exception {
        shown().getView().findViewById(R.id.tvResetPwd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shown().getView().findViewById(R.id.etUserId)).setText("nobody");
        shown().getView().findViewById(R.id.btnConfirm).performClick();
        await(() -> alertMessage() != null);
        // The error title is shown, and the backend's own message text appears unchanged.
        assertEquals(activity.getString(R.string.error), title());
        assertEquals("No resident has this user ID.", alertMessage());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        logIn("alice", "wrong");
        await(() -> alertMessage() != null);
        assertEquals("Invalid user ID or password.", alertMessage());
        // A refused login leaves no stored profile behind.
        assertNull(SecurePrefs.getUserProfile(activity));
    }

    /**
     * Alice logged in on her primary phone, whose device session was renewed before (the trusted
     * device as the association stores it), so goHome goes straight to the home page.
     */
    private void logInAlice() throws Exception {
        AppPreferences.saveValue(activity, "DRAREZA_SESSION_RENEWED", "true");
        // associatePhone calls the backend, so this works only after setUp has started it. The
        // returned entity is mapped straight onto DeviceRecord.
        SecurePrefs.saveTrustedDevice(activity, new Gson().fromJson(associatePhone(), DeviceRecord.class));
        logIn("alice", "alice-pass-1");
        await(() -> shown() instanceof HomeFragment);
    }

    private Fragment open(int bottomButton, int menuItem) {
        activity.findViewById(bottomButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A menuItem of 0 means the bottom button alone opens the target screen. Otherwise the
        // item is clicked on the fragment that the button showed.
        if (menuItem != 0) {
            shown().getView().findViewById(menuItem).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown();
    }

    @Test
    public void notificationIsReadAndAcknowledged() throws Exception {
        logInAlice();
        Fragment list = open(R.id.btnNotification, 0);
        RecyclerView items = list.getView().findViewById(R.id.lvNotifications);
        // Waits until the adapter exists and holds all three seeded notifications before touching
        // any row.
        await(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 3);
        // RecyclerView creates view holders only during layout. Without this measure and layout,
        // findViewHolderForAdapterPosition returns null and the click throws.
        items.measure(0, 0);
        items.layout(0, 0, 1080, 1920);
        // newest first: the parcel notice to alice
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = shown();
        assertTrue(String.valueOf(detail), detail instanceof NotificationDetailFragment);
        await(() -> "Parcel at the guard house".equals(((TextView) detail.getView().findViewById(R.id.tvSubject)).getText().toString()));
        // Opening the detail marks notification 2 as acknowledged in the content provider, and
        // this line waits for that write.
        await(() -> acknowledged(2));
    }

    private boolean acknowledged(long id) {
        // Reads the row with that id through the app's content provider; try-with-resources closes
        // the cursor.
        try (Cursor c = activity.getContentResolver().query(KeppelAppProviderContract.NOTIFICATION_URI, null, "id=?",
                new String[]{String.valueOf(id)}, null)) {
            Notification n = CupboardFactory.cupboard().withCursor(c).get(Notification.class);
            // Returns false when no row has that id or the row is not yet acknowledged, so await
            // keeps polling.
            return n != null && n.isAcknowledge();
        }
    }

    @Test
    public void passwordIsChangedThenTheResidentIsLoggedOut() throws Exception {
        logInAlice();
        open(R.id.btnMore, R.id.tvChgPwd);
        Fragment form = shown();
        assertTrue(String.valueOf(form), form instanceof ChangePasswordFragment);
        changePassword(form, "alice-pass-1", "alice-pass-new");
        // After a successful change, the success alert's OK ends the session: the activity
        // finishes and the stored profile is cleared.
        await(() -> activity.getString(R.string.password_update_success_msg).equals(alertMessage()));
        alert().getView().findViewById(R.id.tvDialogOk).performClick();
        await(() -> activity.isFinishing());
        assertNull(SecurePrefs.getUserProfile(activity));
    }

    @Test
    public void wrongCurrentPasswordIsRefused() throws Exception {
        logInAlice();
        changePassword(open(R.id.btnMore, R.id.tvChgPwd), "not-my-password", "alice-pass-new");
        await(() -> alertMessage() != null);
        // The backend's refusal text is shown unchanged.
        assertEquals("The current password is wrong.", alertMessage());
    }

    private void changePassword(Fragment form, String current, String fresh) {
        ((EditText) form.getView().findViewById(R.id.etCurrPwd)).setText(current);
        ((EditText) form.getView().findViewById(R.id.etNewPwd)).setText(fresh);
        ((EditText) form.getView().findViewById(R.id.etConfirmPwd)).setText(fresh);
        form.getView().findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void residentLogsOut() throws Exception {
        logInAlice();
        // Logging out from the More menu finishes the activity, clears the profile and starts
        // MainActivity again.
        open(R.id.btnMore, R.id.btnLogout);
        await(() -> activity.isFinishing());
        assertNull(SecurePrefs.getUserProfile(activity));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileIsEditedAndSaved() throws Exception {
        logInAlice();
        Fragment profile = open(R.id.btnMore, R.id.tvProfile);
        assertTrue(String.valueOf(profile), profile instanceof ResidentProfileFragment);
        EditText lastName = profile.getView().findViewById(R.id.etLastName);
        assertEquals("Tan", lastName.getText().toString());
        assertTrue(((android.widget.RadioButton) profile.getView().findViewById(R.id.rbFemale)).isChecked());
        // Confirm is clicked once before the field changes and again after it; only the second
        // click is followed by the wait for success.
        profile.getView().findViewById(R.id.btnConfirm).performClick();
        lastName.setText("Tan-Lee");
        profile.getView().findViewById(R.id.btnConfirm).performClick();
        await(() -> activity.getString(R.string.profile_update_success_msg).equals(alertMessage()));
        // Besides the edited last name, the stored profile keeps its gender and mobile country
        // code after the save.
        assertEquals("Tan-Lee", SecurePrefs.getUserProfile(activity).getResident().getPersonDetails().getLastName());
        assertEquals("F", SecurePrefs.getUserProfile(activity).getResident().getPersonDetails().getGenderType());
        assertEquals("65", SecurePrefs.getUserProfile(activity).getResident().getPersonDetails().getMobileNumber().getCountryCode());
    }

    @Test
    public void profileWithoutFirstNameIsRefused() throws Exception {
        logInAlice();
        Fragment profile = open(R.id.btnMore, R.id.tvProfile);
        profile.getView().findViewById(R.id.btnConfirm).performClick();
        ((EditText) profile.getView().findViewById(R.id.etFirstName)).setText("");
        // The refusal alert is expected right after one idle, without polling.
        profile.getView().findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.first_name_required), alertMessage());
    }

    /** Associates a phone with alice on the device-session stand-in, as the association screen does. */
    private JsonObject associatePhone() throws Exception {
        // The association code comes from the entity of the first answer and is passed to both the
        // associate call and the trusted-device call. The entity of the last answer is what
        // logInAlice stores.
        String resident = backend.origin() + "/tcc/api/condos/16/condo-units/101/residents/1/";
        String code = post(resident + "trusted-device-requests", "{}").getAsJsonObject("entity").get("associationCode").getAsString();
        post(backend.origin() + "/vakten/clientapi/1/associate", "{\"code\":\"" + code + "\",\"deviceId\":\"dev-1\"}");
        return post(resident + "trusted-devices", "{\"displayName\":\"Phone\",\"associationCode\":\"" + code + "\"}").getAsJsonObject("entity");
    }

    private static JsonObject post(String url, String json) throws Exception {
        // Uses a new OkHttpClient and a blocking call, so these requests are not counted in the
        // app client's dispatcher that setUp waits on. The response body must be a JSON object, or
        // parsing throws.
        Request request = new Request.Builder().url(url).post(RequestBody.create(MediaType.get("application/json"), json)).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    @Test
    public void phoneIsRenamed() throws Exception {
        logInAlice();
        Fragment devices = open(R.id.btnMore, R.id.tvDeviceMng);
        assertTrue(String.valueOf(devices), devices instanceof DeviceManagementFragment);
        // Confirm is pressed before and after the nickname edit, the same two-click pattern as in
        // the profile test.
        devices.getView().findViewById(R.id.btnConfirm).performClick();
        ((EditText) devices.getView().findViewById(R.id.etNickName)).setText("Alice's phone");
        devices.getView().findViewById(R.id.btnConfirm).performClick();
        await(() -> activity.getString(R.string.device_nick_name_update_success_msg).equals(alertMessage()));
        // The new name is checked in the trusted device held by the stored profile, not only on
        // screen.
        assertEquals("Alice's phone", SecurePrefs.getUserProfile(activity).getTrustedDevice().getDisplayName());
    }
}
