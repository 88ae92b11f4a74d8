package app.media.audio;

/**
 * Capture options for AudioInput: the platform echo canceller, the noise suppressor and the
 * highest sample amplitude sent.
 */
public class AudioSettings {
    private final boolean androidEcho;
    private final boolean noiseSuppressor;
    private final int limitAmplification;

    public AudioSettings(boolean androidEcho, boolean noiseSuppressor, int limitAmplification) {
        this.androidEcho = androidEcho;
        this.noiseSuppressor = noiseSuppressor;
        this.limitAmplification = limitAmplification;
    }

    public boolean isAndroidEcho() {
        return androidEcho;
    }

    public boolean isNoiseSuppressor() {
        return noiseSuppressor;
    }

    public int getLimitAmplification() {
        return limitAmplification;
    }
}
