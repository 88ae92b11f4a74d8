/*
 * Controls for a call in progress; CallManager.getCallController returns one from the bound
 * service, or null while unbound.
 */
package com.bratetix.module.api;

import android.view.SurfaceView;

public interface VideoController {
    void hangUp();

    void resumeMedia();

    void openDoor();

    void setSurface(SurfaceView view);

    void markReady();

    void toggleAnswer();

    void pauseMedia();

    void toggleMute();

    void toggleRecording();

    void requestVideo();

    void setFrameListener(VideoFrameListener frameListener);
}
