/*
 * Builds one AudioBroker and connects a writer to its put side and a consumer, bound to the given
 * MediaController, to its take side; the two share only that broker.
 */
package app.media.audio;

import android.util.Log;

import app.media.MediaController;

class AudioQueueController {
    private AudioQueueConsumer consumer;
    private AudioQueueWriter writer;

    AudioQueueController(MediaController controller) {
        Log.i("AudioQueueController", "Initialized successfully");
        AudioBroker broker = new AudioBroker();
        this.writer = new AudioQueueWriter(broker);
        this.consumer = new AudioQueueConsumer(broker, controller);
    }

    AudioQueueConsumer getConsumer() {
        return this.consumer;
    }

    AudioQueueWriter getWriter() {
        return this.writer;
    }
}
