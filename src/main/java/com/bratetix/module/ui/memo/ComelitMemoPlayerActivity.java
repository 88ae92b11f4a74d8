package com.bratetix.module.ui.memo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratetix.module.utils.SystemUtils;

/**
 * Full-screen player for a memo video; the close button only finishes the activity.
 */
public class ComelitMemoPlayerActivity extends AppCompatActivity {

    private SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.bratetix.module.Layout.activity_comelit_memo_player);

        surfaceView = (SurfaceView) findViewById(com.bratetix.module.ViewIdResources.videoSurfaceView);

        // In portrait the surface takes the full screen width and a 4:3 height, e.g. 1080 px wide
        // gives 1080 / 1.3333 = 810 px. Landscape keeps the layout's own size.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            surfaceView.getLayoutParams().width = SystemUtils.getScreenWidth(this);
            surfaceView.getLayoutParams().height = (int) (SystemUtils.getScreenWidth(this) / 1.3333);
        }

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

    }
}
