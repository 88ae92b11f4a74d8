/*
 * Starts and stops a call's audio by pairing an AudioInput, built with the settings, and an
 * AudioOutput, both given the same MediaController. When DeviceQuirks flags the device, the input
 * is given the writer of an AudioQueueController, and a consumer thread forwards the queued
 * buffers to the controller. The playing flag is set only after start completes and is cleared by
 * stop.
 */
package app.media.audio;

import android.content.Context;
import android.util.Log;

import app.media.MediaController;
import app.media.audio.device.AudioInput;
import app.media.audio.device.AudioOutput;
import app.media.audio.device.DeviceQuirks;

public class AudioPlayer {
    private Context context = null;
    private MediaController mediaController = null;
    private AudioSettings settings = null;
    private AudioInput player = null;
    private AudioOutput streamer = null;
    private AudioQueueController queueController = null;
    private boolean directMicUse = false;
    private boolean playing = false;

    public AudioPlayer(MediaController mediaController, Context context, AudioSettings d) {
        this.context = context;
        this.mediaController= mediaController;
        this.settings = d;
    }

    public AudioPlayer(MediaController mediaController, Context context) {
        this.context = context;
        this.mediaController= mediaController;
        this.settings = new AudioSettings(false, true, Short.MAX_VALUE);
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void setEnabled(boolean isEnabled) {
        AudioInput.setEnabled(isEnabled);
    }

    public void start() {
        // The quirk result is kept in a field so that stop tears down the same path that start
        // chose.
        this.directMicUse = DeviceQuirks.isBlacklistedForDirectMicUse();
        Log.i("AudioPlayer", "isBlacklistedForDirectMicUse: " + this.directMicUse);
        if (this.directMicUse) {
            this.queueController = new AudioQueueController(mediaController);
            this.player = new AudioInput(this.context, this.queueController.getWriter(), this.mediaController, this.settings);
        } else {
            this.player = new AudioInput(this.context, this.mediaController, this.settings);
        }
        // A negative open result stops what was created and returns early, leaving playing false
        // and no output created.
        if (this.player.open(1)< 0) {
            stop();
            return;
        }
        this.player.start();
        // The consumer is started after the input, so the queue can be filled before it is
        // drained.
        if (this.directMicUse) {
            if (this.queueController != null)
                queueController.getConsumer().start();
        }
        this.streamer = new AudioOutput(this.context, this.mediaController);
        this.streamer.open(1);
        this.streamer.start();
        this.playing = true;

    }

    /**
     * Each part is checked for null, so stop also works after a failed or partial start, or before
     * any start.
     */
    public void stop() {
        if (this.directMicUse) {
            if (this.queueController != null) {
                if (this.queueController.getConsumer() != null) {
                    this.queueController.getConsumer().stop();
                }
            }
        }
        if (this.player != null) {
            this.player.stop();
        }
        if (this.streamer != null) {
            this.streamer.stop();
        }
        this.playing = false;
    }

}
