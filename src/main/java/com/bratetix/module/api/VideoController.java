package com.bratetix.module.api;

import android.view.SurfaceView;

/**
 * Obtained from CallManager.getCallController, which returns null while no service is bound.
 */
public interface VideoController {
    void start();

    void stop();

    void pause();

    void setSurface(SurfaceView view);

    void resume();

    void enableLocalVideo();

    void release();

    void switchCamera();

    void disableLocalVideo();

    void takeSnapshot();

    void setFrameListener(VideoFrameListener frameListener);
}
