/*
 * Microphone capture for a call, used in the order open, start, stop. open builds the AudioRecord
 * and any requested effects. start launches a capture thread that reads packets, clamps each
 * sample to the configured limit and passes the packet on. stop ends that thread and releases the
 * recorder and effects, so open is needed again before the next start. The mute flag is static, so
 * setEnabled affects every instance at once.
 */
package app.media.audio.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import app.media.MediaController;
import app.media.audio.AudioQueueWriter;
import app.media.audio.AudioSettings;

/**
 * Captures the microphone (8 kHz, mono, 16 bit, 20 ms packets) and hands each packet either to a
 * queue writer or straight to the call's MediaController. While disabled (muted) silence is sent
 * instead of the captured samples.
 */
public class AudioInput {
    private static final int SAMPLE_RATE = 8000;
    /**
     * 160 samples at 8000 Hz last 160 / 8000 = 0.02 s; at 16 bit that is 320 bytes per mono
     * packet.
     */
    private static final int PACKET_SAMPLES = 160;

    private static volatile boolean enabled = true;

    private final Context context;
    private final AudioQueueWriter writer;
    private final MediaController mediaController;
    private final AudioSettings settings;
    private AudioRecord record;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private Thread thread;
    /**
     * Volatile because start and stop change it under the lock, while the capture thread reads it
     * without the lock.
     */
    private volatile boolean running;

    public AudioInput(Context context, AudioQueueWriter writer, MediaController mediaController, AudioSettings settings) {
        this.context = context;
        this.writer = writer;
        this.mediaController = mediaController;
        this.settings = settings;
    }

    public AudioInput(Context context, MediaController mediaController, AudioSettings settings) {
        this(context, null, mediaController, settings);
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    /**
     * Opens the recorder with the given number of channels; returns 0, or -1 when the microphone
     * cannot be opened.
     */
    public int open(int channels) {
        // Only 2 selects stereo; any other value, including 0, opens a mono recorder.
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // Floor of 160 * 2 * 4 = 1280 bytes, which holds four mono packets. A larger device
        // minimum wins, and a negative error code from getMinBufferSize also yields 1280.
        int bufferSize = Math.max(minSize, PACKET_SAMPLES * 2 * 4);
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            Log.e("AudioInput", "cannot create recorder", e);
            record = null;
            return -1;
        }
        // Construction can succeed yet leave the recorder uninitialized; it is then released and
        // cleared so that start() does nothing.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            record = null;
            return -1;
        }
        // Effects attach to the recorder's session only when settings request them and the device
        // reports support; a null from create() leaves that effect off without failing open.
        if (settings != null && settings.isAndroidEcho() && AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
            if (echoCanceler != null) echoCanceler.setEnabled(true);
        }
        if (settings != null && settings.isNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
            if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
        }
        return 0;
    }

    public synchronized void start() {
        if (record == null || running) {
            return;
        }
        running = true;
        record.startRecording();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "AudioInput");
        thread.start();
    }

    private void capture() {
        short[] packet = new short[PACKET_SAMPLES];
        // Without settings the limit is 32767, which changes only -32768, clamping it to -32767.
        // With a limit of 1000, samples 3000 and -5000 become 1000 and -1000.
        int limit = settings != null ? settings.getLimitAmplification() : Short.MAX_VALUE;
        while (running) {
            int read = record.read(packet, 0, PACKET_SAMPLES);
            // Zero or an error code from read(): the thread waits one packet length and retries,
            // and an interrupt from stop() during the sleep ends the thread.
            if (read <= 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // A new array for each packet, sized to the samples actually read, so a later read
            // never overwrites a packet already passed on. When disabled, it keeps its zero
            // defaults, which is the silence that is sent.
            short[] out = new short[read];
            if (enabled) {
                for (int i = 0; i < read; i++) {
                    out[i] = (short) Math.max(-limit, Math.min(limit, packet[i]));
                }
            }
            if (writer != null) {
                writer.write(out);
            } else {
                mediaController.writeSamples(out, read);
            }
        }
    }

    /**
     * Clears running and interrupts the thread, then waits at most 500 ms for it before releasing
     * the effects and the recorder.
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
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (record != null) {
            try {
                // stop() throws IllegalStateException for a recorder in the wrong state; the
                // exception is logged and release() still runs.
                record.stop();
            } catch (IllegalStateException e) {
                Log.i("AudioInput", "recorder was not recording");
            }
            record.release();
            record = null;
        }
    }
}
