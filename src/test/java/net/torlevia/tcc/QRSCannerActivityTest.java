/*
 * Starts QRSCannerActivity, pumps the main looper until it finishes and checks its result. One
 * test names a camera class through CAMERA_SETTING and the scanned text through
 * tcc.qrscanner.text; the other sets neither and expects a cancel. tearDown clears both
 * properties.
 */
package net.torlevia.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QRSCannerActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void tearDown() {
        System.clearProperty(QRSCannerActivity.CAMERA_SETTING);
        System.clearProperty("tcc.qrscanner.text");
    }

    private static ShadowActivity scan() throws InterruptedException {
        QRSCannerActivity activity = AppHost.start(QRSCannerActivity.class);
        // Polls every 10 ms for up to 5 seconds; if the activity is still not finishing after
        // that, the assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void scannedRackCodeIsReturned() throws Exception {
        System.setProperty(QRSCannerActivity.CAMERA_SETTING, "stubs.camera.QrCamera");
        System.setProperty("tcc.qrscanner.text", "A1B2C3D4E5F6");

        ShadowActivity result = scan();

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("A1B2C3D4E5F6", result.getResultIntent().getStringExtra(QRSCannerActivity.EXTRA_RESULT));
    }

    @Test
    public void withoutACameraTheScanIsCancelled() throws Exception {
        // No camera class is set here, so the activity finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, scan().getResultCode());
    }
}
