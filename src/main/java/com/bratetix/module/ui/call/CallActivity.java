/*
 * Shows one intercom call over the lock screen and drives it through the controller that
 * CallManager hands out. Each intent, on create or arriving later, resets the screen to a waiting
 * state, registers this activity as the manager's call listener and marks the controller ready.
 * onResume then resumes media and hands the controller the surface, and onPause pauses it.
 * Listener callbacks reveal or toggle the answer, mic, open-door and video views, and the release
 * callback swaps them for an end-of-call panel. Button handlers forward to the controller, first
 * asking for a runtime permission where the action records audio or writes storage.
 */
package com.bratetix.module.ui.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bratetix.module.Colors;
import com.bratetix.module.DrawableResources;
import com.bratetix.module.Layout;
import com.bratetix.module.ModuleService;
import com.bratetix.module.StringResources;
import com.bratetix.module.ViewIdResources;
import com.bratetix.module.api.CallDetails;
import com.bratetix.module.api.CallListener;
import com.bratetix.module.api.CallManager;
import com.bratetix.module.api.CallReleaseReason;
import com.bratetix.module.api.VideoController;
import com.bratetix.module.api.VideoFrameListener;
import com.bratetix.module.ui.memo.ComelitMemoPlayerActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.gateway.types.CallDirection;
import app.gateway.types.UnitKind;

import java.nio.ByteBuffer;

/**
 * Implements both listener interfaces, so the same instance receives decoded frames and call
 * events.
 */
public class CallActivity extends AppCompatActivity implements VideoFrameListener, CallListener {

    /**
     * Details of the current call, taken from the intent extra. They feed the header, and
     * onCallDeclined reads them to decide whether to stop the call. Stays null when no intent has
     * carried them.
     */
    private CallDetails callInfo;

    /**
     * Flipped on each onIncomingCall event to pick the mic icon. It starts false, so the first
     * event sets it true and shows the plain mic icon.
     */
    private boolean micMuted;
    /**
     * Flipped on each onCallConnected event and set back to false by onCallReset. True means the
     * answer button shows the hang-up icon and the mic button is visible.
     */
    private boolean callAnswered;
    /**
     * Copied from ModuleService.swDecodeEnabled when the activity is constructed. When true, video
     * is drawn frame by frame into videoImage; otherwise it is shown on videoSurface.
     */
    private boolean snapshotMode = ModuleService.swDecodeEnabled;

    /**
     * Set only in onCallDeclined. A non-null value tells release that a delayed finish is pending,
     * so the button closes the screen instead of hanging up.
     */
    private Handler finishHandler;

    private TextView headerMessage;
    private ImageView videoImage;
    private SurfaceView videoSurface;
    private FloatingActionButton videoStealButton;

    private ConstraintLayout endCallLayout;
    private ImageView endCallImage;
    private TextView endCallMessage;

    private ProgressBar loadingSpinner;

    private FloatingActionButton answerButton;
    private FloatingActionButton micButton;
    private FloatingActionButton openDoorButton;
    private FloatingActionButton closeButton;

    /**
     * Fetched again on every applyCallIntent, so it is set before onResume and onPause use it.
     */
    private VideoController session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout.activity_call);
        Window window = getWindow();
        // Lets the call screen appear over the keyguard, wake the display and keep it on while
        // open.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageView headerIcon = findViewById(ViewIdResources.headerIcon);
        headerMessage = findViewById(ViewIdResources.headerMessage);
        videoImage = findViewById(ViewIdResources.videoImageView);
        videoSurface =  findViewById(ViewIdResources.videoSurfaceView);
        videoStealButton = findViewById(ViewIdResources.videoStealButton);

        endCallLayout = findViewById(ViewIdResources.endCallNotifLayout);
        endCallImage = findViewById(ViewIdResources.endCallImage);
        endCallMessage = findViewById(ViewIdResources.endCallMessage);

        loadingSpinner = findViewById(ViewIdResources.loadingSpinner);

        answerButton = findViewById(ViewIdResources.answerButton);
        micButton = findViewById(ViewIdResources.micButton);
        openDoorButton = findViewById(ViewIdResources.openDoorButton);
        closeButton = findViewById(ViewIdResources.closeButton);
        // Runs last because it writes to every view found above.
        applyCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("CallActivity", "onNewIntent");
        // Stored so that later getIntent calls return the new call rather than the one the
        // activity was created with.
        setIntent(intent);
        applyCallIntent(getIntent());
    }

    /**
     * Resets the screen to its waiting state: spinner and close button only. Missing extras or
     * null details give an empty header, but the views are still reset and the controller is
     * marked ready. If the key is absent, callInfo keeps its previous value.
     */
    private void applyCallIntent(Intent intent) {
        String header = "";
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("com.bratetix.module.api.callInformation")) {
                this.callInfo = (CallDetails) extras.getSerializable("com.bratetix.module.api.callInformation");
                if (this.callInfo != null) {
                    // The header is the call_in or call_out string, a newline, then the caller
                    // name from the details.
                    String direction = getString(this.callInfo.getRoute() == CallDirection.IN ? StringResources.call_in : StringResources.call_out);
                    header = direction + "\n" + this.callInfo.getName();
                }
            }
        }
        // This reset also clears controls left visible by an earlier call when onNewIntent reuses
        // the screen.
        this.loadingSpinner.setVisibility(View.VISIBLE);
        this.headerMessage.setText(header);
        this.videoImage.setVisibility(View.GONE);
        this.videoSurface.setVisibility(View.GONE);
        this.videoStealButton.setVisibility(View.GONE);

        this.answerButton.setVisibility(View.GONE);
        this.micButton.setVisibility(View.GONE);
        this.openDoorButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.VISIBLE);

        // The listener is registered before the controller is fetched and marked ready.
        CallManager
                .getInstance(this)
                .setCallListener(this);
        this.session = CallManager
                .getInstance(getApplicationContext())
                .getCallController();
        this.session.markReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this runs after applyCallIntent, so the controller is marked ready, then
        // its media is resumed, then it is handed the surface.
        this.session.resumeMedia();
        this.session.setSurface(this.videoSurface);
    }

    /**
     * Called once video is shown. In snapshot mode the image view is used and this activity
     * becomes the frame listener, so onVideoFrame starts receiving buffers. Otherwise the surface
     * handed over in onResume is shown and no frame listener is set.
     */
    private void refreshVideoView () {
        if (this.snapshotMode) {
            this.videoSurface.setVisibility(View.GONE);
            this.videoImage.setVisibility(View.VISIBLE);
            this.session.setFrameListener(this);
        } else {
            this.videoSurface.setVisibility(View.VISIBLE);
            this.videoImage.setVisibility(View.GONE);
        }
    }

    private void setEndCallIcon(int drawableResId) {
        endCallImage.setImageResource(drawableResId);
    }

    private void setEndCallText(String code) {
        endCallMessage.setText(code);
    }

    @Override
    public void onCallReset() {
        // Only the flag and visibility change here, so the answer icon keeps whatever
        // onCallConnected last set.
        this.callAnswered = false;
        this.answerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onIncomingCall() {
        // View changes are posted with runOnUiThread because Android allows view updates only on
        // the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each event flips the flag. Both branches keep the green tint and only the icon
                // differs: the mic icon after an odd number of events, mic-off after an even
                // number.
                micMuted = !micMuted;
                if (micMuted) {
                    micButton.setImageDrawable(getResources().getDrawable(DrawableResources.ic_mic_white, getTheme()));
                    micButton.setBackgroundTintList(getResources().getColorStateList( Colors.green_floating));
                } else {
                    micButton.setImageDrawable(getResources().getDrawable(DrawableResources.ic_mic_off_white, getTheme()));
                    micButton.setBackgroundTintList(getResources().getColorStateList( Colors.green_floating));
                }
            }
        });
    }

    @Override
    public void onCallDeclined() {
        // Schedules finish three seconds later on the main looper. release checks this handler and
        // closes at once instead of waiting.
        this.finishHandler = new Handler(getMainLooper());
        this.finishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
        // The call is stopped only when details were received and report enabled. With null
        // callInfo the screen just closes after the delay.
        if (callInfo != null && callInfo.isEnabled()) {
            CallManager m = CallManager.getInstance(getApplicationContext());
            m.stopCall();
        }
    }

    @Override
    public void onCallStarted() {
        Log.i("CallActivity", "open door command executed");
    }

    @Override
    public void onCallRinging() {

    }

    @Override
    public void onCallConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toggles rather than sets. A first event shows the red hang-up button with the
                // mic button and hides close; a second event restores the green answer button and
                // close.
                callAnswered = !callAnswered;
                if (callAnswered) {
                    answerButton.setImageDrawable(getResources().getDrawable(DrawableResources.ic_call_end_white, getTheme()));
                    answerButton.setBackgroundTintList(getResources().getColorStateList( Colors.red_floating));
                    micButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.GONE);
                } else {
                    answerButton.setImageDrawable(getResources().getDrawable(DrawableResources.ic_call_white, getTheme()));
                    answerButton.setBackgroundTintList(getResources().getColorStateList( Colors.green_floating));
                    micButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCallUnmuted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the spinner, offers the video-steal button and shows whichever video view
                // snapshotMode selects.
                loadingSpinner.setVisibility(View.GONE);
                videoStealButton.setVisibility(View.VISIBLE);
                refreshVideoView();
            }
        });
    }

    @Override
    public void onCallFailed() {
        Log.i("CallActivity", "call paused");
    }

    @Override
    public void onCallResumed() {

    }

    @Override
    public void onCallHeld() {
        Log.i("CallActivity", "request video command executed");
    }

    @Override
    public void onCallMuted() {
        // Reveals the open-door button, which stays visible until onCallReleased or a new intent
        // hides it.
        openDoorButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallEnded() {

    }

    @Override
    public void onCallReleased(CallReleaseReason code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every call control except close is hidden before the end-call panel is shown, so
                // no action can be started on a released call.
                loadingSpinner.setVisibility(View.GONE);
                videoImage.setVisibility(View.GONE);
                videoSurface.setVisibility(View.GONE);
                videoStealButton.setVisibility(View.GONE);
                answerButton.setVisibility(View.GONE);
                micButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                openDoorButton.setVisibility(View.GONE);

                endCallLayout.setVisibility(View.VISIBLE);
                endCallImage.setVisibility(View.VISIBLE);
                endCallMessage.setVisibility(View.VISIBLE);
                // Rejected, diverted, busy, by-user and not-selected each get a set icon and text.
                // The by-user pairing is the same as the default.
                switch (code) {
                    case CALL_RELEASE_REJECTED:
                        setEndCallIcon(DrawableResources.call_noanswer);
                        setEndCallText(getString(StringResources.call_refused));
                        break;
                    case CALL_RELEASE_DIVERTED:
                        setEndCallIcon(DrawableResources.call_diverted);
                        setEndCallText(getString(StringResources.call_outgoing));
                        break;
                    case CALL_RELEASE_SYSTEM_BUSY:
                        setEndCallIcon(DrawableResources.call_busy);
                        setEndCallText(getString(StringResources.call_occupy));
                        break;
                    case CALL_RELEASE_BY_USER:
                        setEndCallIcon(DrawableResources.call_ended);
                        setEndCallText(getString(StringResources.call_end));
                        break;
                    case CALL_RELEASE_NOT_SELECTED:
                        setEndCallIcon(DrawableResources.call_ended);
                        setEndCallText(getString(StringResources.call_not_selected));
                        break;
                    default:
                        setEndCallIcon(DrawableResources.call_ended);
                        setEndCallText(getString(StringResources.call_end));
                }
            }
        });
    }

    @Override
    public void onRegistered() {
        Log.i("CallActivity", "call resumed");
    }

    @Override
    public void onUnregistered() {

    }

    @Override
    public void onMessageReceived(String message) {
        // STOP_REC carries the path of the memo just recorded, which the memo player shows.
        Intent player = new Intent(this, ComelitMemoPlayerActivity.class);
        player.putExtra(ComelitMemoPlayerActivity.EXTRA_MEMO_PATH, message);
        startActivity(player);
    }

    @Override
    public void onPushReceived(UnitKind unit) {

    }

    @Override
    public void onVideoFrame(final byte[] buffer, int width, int height, int format) {
        // Builds an RGB_565 bitmap, at two bytes per pixel, on the calling thread; only the
        // setImageBitmap step is posted to the UI thread.
        if (this.videoImage != null) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // copyPixelsFromBuffer needs at least width × height × 2 bytes (614400 for 640×480)
            // and throws if the buffer is shorter.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoImage.setImageBitmap(bitmap);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The controller's media is paused every time the screen leaves the foreground.
        this.session.pauseMedia();
    }

    /** OnClick methods **/

    public void release(View view) {
        // When onCallDeclined has scheduled a delayed finish, the screen closes at once and the
        // field is cleared.
        if (finishHandler != null) {
            finishHandler.removeCallbacks(null);
            finishHandler = null;
            this.finish();
        } else {
            // Otherwise the call is hung up and the released screen is shown with
            // CALL_RELEASE_NORMAL, which falls to the default text.
            this.session.hangUp();
            this.onCallReleased(CallReleaseReason.CALL_RELEASE_NORMAL);
        }
    }

    public void toogleMute(View v) {
        // Only forwards to the controller; the mic icon changes only through onIncomingCall
        // events.
        this.session.toggleMute();
    }

    public void toogleAnswerCall(View view) {
        // Without RECORD_AUDIO, the answer toggle waits: request code 100 is asked for and
        // onRequestPermissionsResult performs the toggle.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            //request permissions if not granted.
            ActivityCompat.requestPermissions(CallActivity.this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    100);
        } else {
            this.session.toggleAnswer();
        }
    }

    public void onCameraButtonPressed(View view) {

    }

    public void onStealVideoButtonPressed(View view) {
        // The button for this is revealed by onCallUnmuted.
        this.session.requestVideo();
    }

    public void openDoor(View view) {
        this.session.openDoor();
    }

    public void toogleRecButton(View view) {
        // Deferred in the same way as answering, using WRITE_EXTERNAL_STORAGE and request code
        // 101, which leads to toggleRecording.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            //request permissions if not granted.
            ActivityCompat.requestPermissions(CallActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        } else {
            this.session.toggleRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes match those sent by toogleAnswerCall (100) and toogleRecButton (101), and each
        // case retries the action that asked for permission. Other codes do nothing.
        switch (requestCode) {
        case 100:
            session.toggleAnswer();
            break;
        case 101:
            session.toggleRecording();
            break;
        }

    }
}
