/*
 * Runs the session check and the device association under Robolectric against one
 * DeviceSessionServer started for the whole class. Its origin is published through the
 * vakten.server system property before any test runs and cleared afterwards. Each test signs in
 * with a distinct authentication id against that shared server. Two small host activities store
 * the callbacks' results in fields, and waitFor pumps the main looper while background requests
 * finish until a field changes.
 */
package app.drareza.associate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalletia.drareza.api.ApiError;

import net.torlevia.tcc.AppHost;
import net.torlevia.tcc.model.DrarezaInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.R;
import app.model.DeviceRecord;
import app.request.RequestHolder;
import app.request.ServiceRequest;
import app.security.device.ResultType;
import lib.keypasco.sdk.AuthResult;
import okhttp3.OkHttpClient;
import stubs.devicesession.DeviceSessionServer;

/**
 * The device-session check (DrarezaAuthFragment, as MainActivity.checkDrarezaSession shows it) and
 * the association of this phone (AssociateDeviceDialog, as SecurityActivity hosts it), on the
 * device-session stand-in and the stand-in Vakten library.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

    @Rule
    public final AppHost appHost = new AppHost();

    /**
     * These grants are given to the tests that associate the phone; the last test grants none and
     * expects PERMISSION_ERROR instead.
     */
    private static final String[] ASSOCIATION_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static DeviceSessionServer server;

    public static class SessionHost extends AppCompatActivity implements DrarezaAuthFragment.OnSessionRefreshListener {
        /**
         * This stays null until onResult runs, and the association test sets it back to null to
         * wait for a second check.
         */
        AuthResult result;

        @Override
        public void onResult(AuthResult result, DrarezaInfo installation, ApiError error) {
            this.result = result;
        }

        /** What MainActivity.checkDrarezaSession does once the app has set the account's request. */
        void checkSession() {
            // A new fragment is created on every call, so the second check in the association test
            // runs on a fresh instance.
            DrarezaAuthFragment authFragment = DrarezaAuthFragment.newInstance();
            authFragment.setForceRenew(false);
            authFragment.show(getSupportFragmentManager(), DrarezaAuthFragment.class.getCanonicalName());
        }
    }

    public static class SecurityHost extends AppCompatActivity implements AssociateDeviceDialog.AssociationCallback {
        /**
         * Both fields stay null unless the dialog reports back, and assertRefused relies on result
         * still being null after a refusal.
         */
        ResultType result;
        DeviceRecord device;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(net.torlevia.tcc.R.layout.activity_security);
            // commitNow attaches the dialog synchronously inside onCreate rather than on a later
            // looper pass.
            getSupportFragmentManager().beginTransaction()
                    .add(net.torlevia.tcc.R.id.security_frag_container, AssociateDeviceDialog.newInstance(),
                            AssociateDeviceDialog.class.getCanonicalName())
                    .commitNow();
        }

        @Override
        public void onResult(ResultType result, DeviceRecord deviceRecord) {
            this.result = result;
            this.device = deviceRecord;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = DeviceSessionServer.start();
        // The property is set before any activity starts, so any code that reads it during a test
        // sees this server.
        System.setProperty("vakten.server", server.origin());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("vakten.server");
        server.stop();
    }

    /** What TccApplication.initDrareza sets for the signed-in resident, with the phone's grants. */
    private static void signIn(long authenticationId, String... grantedPermissions) {
        // Robolectric grants only the listed permissions, so calling this with no arguments grants
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        // The request is kept in the RequestHolder singleton, so it stays in place for the
        // fragments started after sign-in.
        RequestHolder.getInstance().setRequest(new ServiceRequest(server.restUrl(), "CONDO", 3, 12,
                authenticationId, false, new OkHttpClient()));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 10 seconds, and a timeout ends the loop silently, leaving the
        // following assertion to report the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // This advances the paused main looper by 50 ms so posted and delayed callbacks run,
            // and the sleep gives background threads time between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A final idle drains anything posted by the callback that satisfied the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SecurityHost openAssociation(long authenticationId) throws InterruptedException {
        SecurityHost host = AppHost.start(SecurityHost.class);
        // the dialog asks for a trusted-device request; the office sends its code to the resident
        waitFor(() -> server.associationCode(authenticationId) != null);
        return host;
    }

    private static void confirm(SecurityHost host, String code, String deviceName) {
        EditText codeInput = host.findViewById(R.id.etCode);
        EditText nameInput = host.findViewById(R.id.etDeviceName);
        codeInput.setText(code);
        nameInput.setText(deviceName);
        host.findViewById(R.id.btnConfirm).performClick();
    }

    private static String alertMessage(AppCompatActivity host) {
        MessageDialogFragment alert = (MessageDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.class.getName());
        // Returns null while no MessageDialogFragment with that tag exists, and otherwise the text
        // of its tvErrorMsg view.
        return alert == null ? null : ((TextView) alert.getView().findViewById(R.id.tvErrorMsg)).getText().toString();
    }

    private static void assertRefused(SecurityHost security, int message) throws InterruptedException {
        waitFor(() -> alertMessage(security) != null);
        // The shown text must match the string resource, and a null result shows that the dialog
        // delivered no result.
        assertEquals(security.getString(message), alertMessage(security));
        assertNull(security.result);
    }

    @Test
    public void unassociatedPhoneIsAssociatedThenPassesTheCheck() throws Exception {
        signIn(34, ASSOCIATION_PERMISSIONS);
        SessionHost main = AppHost.start(SessionHost.class);
        main.checkSession();
        waitFor(() -> main.result != null);
        // This first check happens before any association.
        assertEquals(AuthResult.NOT_ASSOCIATED, main.result);

        SecurityHost security = openAssociation(34);
        confirm(security, server.associationCode(34), "My phone");
        waitFor(() -> security.result != null);
        assertEquals(ResultType.SUCCESS, security.result);
        assertEquals("My phone", security.device.getDisplayName());
        assertTrue(security.device.isPrimaryDeivce());

        // The reset makes waitFor wait for the second check's result instead of returning on the
        // first one.
        main.result = null;
        main.checkSession();
        waitFor(() -> main.result != null);
        assertEquals(AuthResult.SUCCESS, main.result);
    }

    @Test
    public void wrongAssociationCodeIsRefused() throws Exception {
        signIn(35, ASSOCIATION_PERMISSIONS);
        SecurityHost security = openAssociation(35);
        String code = server.associationCode(35);
        // Sends a code that always differs from the issued one: if the server issued 000000,
        // 111111 is sent instead.
        confirm(security, code.equals("000000") ? "111111" : "000000", "My phone");
        assertRefused(security, R.string.associate_error);
    }

    @Test
    public void emptyDeviceNameIsRefused() throws Exception {
        signIn(36, ASSOCIATION_PERMISSIONS);
        SecurityHost security = openAssociation(36);
        // A name made only of spaces must raise the alert and also set an error on the name field.
        confirm(security, server.associationCode(36), "  ");
        assertRefused(security, R.string.device_name_required);
        assertNotNull(((EditText) security.findViewById(R.id.etDeviceName)).getError());
    }

    @Test
    public void phoneWithoutPhoneStatePermissionIsNotPermitted() throws Exception {
        // No permissions are granted at all in this sign-in.
        signIn(37);
        SessionHost main = AppHost.start(SessionHost.class);
        main.checkSession();
        waitFor(() -> main.result != null);
        assertEquals(AuthResult.PERMISSION_ERROR, main.result);
    }
}
