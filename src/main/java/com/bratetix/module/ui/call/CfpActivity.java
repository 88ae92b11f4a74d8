/*
 * Shows a lock-screen call screen that ties the shared controller's media to its own time in the
 * foreground and hangs up from its single button. On create it reads the intent and fetches the
 * controller from CallManager, which onResume, onPause and release then use.
 */
package com.bratetix.module.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bratetix.module.Layout;
import com.bratetix.module.api.CallManager;
import com.bratetix.module.api.VideoController;

public class CfpActivity extends AppCompatActivity {

    private VideoController session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout.activity_cfp);
        Window window = getWindow();
        // Same window flags as the call screen: shown over the keyguard, with the display turned
        // on and kept on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyIntent(getIntent());
    }

    private void applyIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("callDescription"))
                extras.getString("callDescription");
        }

        // Must be set here in onCreate because onResume, onPause and release all call the
        // controller.
        this.session = CallManager
                .getInstance(getApplicationContext())
                .getCallController();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the controller's media on resume and pauses it on pause, as CallActivity does.
        this.session.resumeMedia();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.session.pauseMedia();
    }

    public void release(View view) {
        Log.i("CfpActivity", "close CFP activity");
        // Hangs up before finishing, as CallActivity's release does.
        this.session.hangUp();
        this.finish();
    }
}
