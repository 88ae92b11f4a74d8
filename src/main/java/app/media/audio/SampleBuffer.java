/*
 * Holds a sample array and the number of valid samples in it, as built by readSamples.
 */
package app.media.audio;

public class SampleBuffer {
    private final short[] samples;
    private final int count;

    public SampleBuffer(short[] samples, int count, int timestamp) {
        this.samples = samples;
        this.count = count;
    }

    public short[] getSamples() {
        return samples;
    }

    public int getCount() {
        return count;
    }
}
