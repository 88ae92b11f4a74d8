/*
 * Playback for a call, used in the order open, start, stop. open builds a streaming AudioTrack.
 * start plays it and launches a thread that polls the MediaController for sample buffers and
 * writes them to the track. stop ends that thread and releases the track, so open must run again
 * before the next start.
 */
package app.media.audio.device;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import app.media.MediaController;
import app.media.audio.SampleBuffer;

/**
 * Plays the call's received audio (8 kHz, 16 bit PCM): a thread polls the MediaController for
 * sample buffers and writes them to an AudioTrack.
 */
public class AudioOutput {
    private static final int SAMPLE_RATE = 8000;

    private final Context context;
    private final MediaController mediaController;
    private AudioTrack track;
    private Thread thread;
    private volatile boolean running;

    public AudioOutput(Context context, MediaController mediaController) {
        this.context = context;
        this.mediaController = mediaController;
    }

    /**
     * Opens the player with the given number of channels; returns 0, or -1 on failure.
     */
    public int open(int channels) {
        // Only 2 selects stereo; other values give mono.
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer holds at least 160 * 2 * 4 = 1280 bytes, or the device minimum if that is
            // larger; stream mode lets the thread feed samples as they arrive.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                            .setChannelMask(channelMask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minSize, 160 * 2 * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (RuntimeException e) {
            // A builder failure leaves track null, so start() returns without playing.
            Log.e("AudioOutput", "cannot create player", e);
            track = null;
            return -1;
        }
        return 0;
    }

    /**
     * Synchronized with stop(); the running check keeps a second call from starting another
     * thread.
     */
    public synchronized void start() {
        if (track == null || running) {
            return;
        }
        running = true;
        track.play();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    SampleBuffer buffer = mediaController.readSamples();
                    // No data yet: the thread sleeps 10 ms before polling again, and an interrupt
                    // during the sleep ends it.
                    if (buffer == null || buffer.getCount() <= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    // The count is capped at the array length, so a buffer that reports 200
                    // samples in a 160-sample array writes 160.
                    track.write(buffer.getSamples(), 0, Math.min(buffer.getCount(), buffer.getSamples().length));
                }
            }
        }, "AudioOutput");
        thread.start();
    }

    /**
     * Waits at most 500 ms for the playback thread before stopping and releasing the track.
     */
    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (track != null) {
            try {
                // stop() throws IllegalStateException for a track in the wrong state; the
                // exception is logged and release() still runs.
                track.stop();
            } catch (IllegalStateException e) {
                Log.i("AudioOutput", "player was not playing");
            }
            track.release();
            track = null;
        }
    }
}
