/*
 * Plays one video file full screen on a SurfaceView, taking its path from the launching intent
 * under EXTRA_MEMO_PATH. onCreate only sizes the view and registers for surface events. The
 * MediaPlayer is built in surfaceCreated and released in onPause or surfaceDestroyed, whichever
 * runs first. Both release paths null-check and clear the shared player field, so the second one
 * does nothing.
 */
package com.bratetix.module.ui.memo;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratetix.module.utils.SystemUtils;

/**
 * Full-screen player for a memo video, whose file path comes in EXTRA_MEMO_PATH; the close button
 * only finishes the activity.
 */
public class ComelitMemoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    public static final String EXTRA_MEMO_PATH = "com.bratetix.module.memoPath";

    private SurfaceView surfaceView;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.bratetix.module.Layout.activity_comelit_memo_player);

        surfaceView = (SurfaceView) findViewById(com.bratetix.module.ViewIdResources.videoSurfaceView);

        // In portrait the surface takes the full screen width and a height of that width divided
        // by 1.3333; for example, 1080 px wide gives 810 px high. In landscape the layout's own
        // size is kept.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            surfaceView.getLayoutParams().width = SystemUtils.getScreenWidth(this);
            surfaceView.getLayoutParams().height = (int) (SystemUtils.getScreenWidth(this) / 1.3333);
        }

        // Playback waits for this callback, because the player cannot draw until the surface
        // exists.
        surfaceView.getHolder().addCallback(this);

        ImageView closeButton = (ImageView) findViewById(com.bratetix.module.ViewIdResources.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Playback starts once the surface exists, since the video is drawn on it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        String path = getIntent().getStringExtra(EXTRA_MEMO_PATH);
        // With no path no player is created, and the surface stays blank until the user closes the
        // screen.
        if (path == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDisplay(holder);
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (java.io.IOException | IllegalStateException e) {
            // On a bad path or unreadable file the player is released and cleared here, so the
            // later release paths have nothing to do.
            Log.e("ComelitMemoPlayer", "cannot play memo " + path, e);
            player.release();
            player = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
