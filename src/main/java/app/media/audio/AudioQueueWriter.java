/*
 * Passes each buffer given to write into the shared AudioBroker queue.
 */
package app.media.audio;

public class AudioQueueWriter {
    private AudioBroker broker;

    AudioQueueWriter(AudioBroker broker) {
        this.broker = broker;
    }

    public void write(short[] buffer) {
        this.broker.put(buffer);
    }
}
