package net.torlevia.tcc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.torlevia.tcc.util.DebugLog;

/**
 * Scans a bicycle rack's QR code and returns its text in the "QR_RESULT" extra with RESULT_OK,
 * or RESULT_CANCELED when the scan is left or no camera is available.
 * <p>
 * The camera is a device: the setting (system property) "tcc.qrscanner.camera" names the class
 * that reads it, a {@code Callable<String>} whose call() blocks until a code is read and returns
 * its text (null when it gives up).
 */
public class QRSCannerActivity extends AppCompatActivity {

    private static final String TAG = QRSCannerActivity.class.getName();

    public static final String EXTRA_RESULT = "QR_RESULT";
    public static final String CAMERA_SETTING = "tcc.qrscanner.camera";

    private final ExecutorService scanner = Executors.newSingleThreadExecutor();

    @SuppressWarnings("unchecked")
    private Callable<String> openCamera() {
        String cameraClass = System.getProperty(CAMERA_SETTING);
        if (cameraClass == null || cameraClass.isEmpty()) {
            return null;
        }
        try {
            return (Callable<String>) Class.forName(cameraClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, "Camera " + cameraClass + " not available", e);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Callable<String> camera = openCamera();
        if (camera == null) {
            Toast.makeText(this, "No camera available to scan QR.", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        scanner.execute(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    text = camera.call();
                } catch (Exception e) {
                    DebugLog.logErrorException(TAG, "QR scan failed", e);
                }
                final String result = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onScanned(result);
                    }
                });
            }
        });
    }

    private void onScanned(String text) {
        if (isFinishing()) {
            return;
        }
        if (text == null || text.isEmpty()) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        scanner.shutdownNow();
        super.onDestroy();
    }
}
