/*
 * Plays the device ringtone or vibrates according to the current ringer mode, and switches between
 * sound, vibration and silence while playing. start() sets the started flag and applies the
 * current mode once. The broadcast receiver applies it again on each ringer-mode change, but only
 * between register() and unregister(). stop() clears the flag and stops both outputs. start, stop
 * and handleRingerModeChange are synchronized on the instance, so flag changes and output
 * switching do not interleave.
 */
package com.bratetix.module.ringtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

/**
 * Play ringtone sounds or vibration based on the phone's ringer mode
 */
public class RingtonePlayer {
    private Context context;
    /**
     * Runs on each ringer-mode broadcast; handleRingerModeChange ignores it unless start() has
     * been called and stop() has not.
     */
    private BroadcastReceiver ringerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleRingerModeChange();
        }
    };
    private boolean started;
    private MediaPlayer mediaPlayer;
    private Uri ringtoneUri;

    public RingtonePlayer(Context context) {
        this.context = context;
    }

    /**
     * A URI set through setRingtoneUri takes priority; otherwise the system default ringtone is
     * looked up again on every call.
     */
    private Uri getRingtoneUri() {
        if (ringtoneUri != null) {
            return ringtoneUri;
        }

        return RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
    }

    private void playSound(Uri uri) {
        // Releases any previous player first, so at most one MediaPlayer is held at a time.
        stopSound();
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(context, uri);
            // When the ring stream volume is zero, the player keeps its data source but is never
            // prepared or started, so no sound plays; the next stopSound still releases it.
            if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_RING);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Preparation is asynchronous, so the player may have been replaced or
                        // released in the meantime; only the player that is still current is
                        // started.
                        if (mp.equals(mediaPlayer)) {
                            mediaPlayer.start();
                        }
                    }
                });
                mediaPlayer.prepareAsync();
            }
        } catch (IOException | IllegalStateException e) {
            Log.i("RingtonePlayer", "playSound: cannot start ringtone " + e.getMessage());
            //cannot set media player data source or play, exit gracefully
        }
    }

    private void playVibration() {
        stopVibration();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Starts at once, vibrates 200 ms, then pauses 1000 ms; repeat index 0 loops the whole
        // pattern until cancel() is called.
        long[] pattern = {0, 200, 1000};

        if (vibrator != null) {
            if (vibrator.hasVibrator())
                vibrator.vibrate(pattern, 0);
            else Log.i("RingtonePlayer", "playVibration: device can't vibrate");
        }
    }

    private void stopSound() {
        if (mediaPlayer == null) {
            Log.i("RingtonePlayer", "media player already stopped");
            return;
        }

        // stop() can throw IllegalStateException for a player that was never prepared, as on the
        // zero-volume path; the finally block still releases the player and clears the field.
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            Log.i("RingtonePlayer", "stopSound: cannot stop ringtone " + e.getMessage());
        } finally {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void stopVibration() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null)
            vibrator.cancel();
    }

    private synchronized void handleRingerModeChange() {
        if (started) {
            int ringMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            // Each mode stops the other output before starting its own; ringer modes other than
            // these three leave playback unchanged.
            if (ringMode == AudioManager.RINGER_MODE_NORMAL) {
                stopVibration();
                playSound(getRingtoneUri());
                Log.i("RingtonePlayer", "phone changed in normal mode, let's play some sound!");
            } else if (ringMode == AudioManager.RINGER_MODE_VIBRATE) {
                Log.i("RingtonePlayer", "phone changed in vibration mode, let's vibrate!");
                stopSound();
                playVibration();
            } else if (ringMode == AudioManager.RINGER_MODE_SILENT) {
                Log.i("RingtonePlayer", "phone changed in silent mode, be quiet!");
                stopSound();
                stopVibration();
            }
        }
    }

    public void register() {
        context.registerReceiver(ringerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    public void setRingtoneUri(Uri uri) {
        ringtoneUri = uri;
    }

    /**
     * A second start() while already started does nothing, so the ringtone is not restarted.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            this.handleRingerModeChange();
        }
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            stopVibration();
            stopSound();
        }
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not currently registered, so this
     * must pair with an earlier register().
     */
    public void unregister() {
        context.unregisterReceiver(ringerModeReceiver);
    }
}
