/*
 * Holds audio buffers in a first-in, first-out queue shared by a writer and a consumer thread;
 * both methods synchronize on the broker.
 */
package app.media.audio;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class AudioBroker {
    private Queue<short[]> buffers;
    private boolean verbose = false;


    AudioBroker() {
        int capacity = 6;
        Log.i("Broker", "Initialize broker with limit: " + capacity);
        this.buffers = new LinkedList<>();
    }

    public synchronized void put(short[] buf) {
        // Once six buffers are waiting, the next put discards all of them and keeps only the new
        // one, so no more than six are ever queued.
        if (this.buffers.size() == 6) {
            this.buffers.clear();
            if (verbose) {
                Log.d("Broker", "Clear buffer");
            }
        }
        this.buffers.add(buf);
    }

    public synchronized short[] take() {
        short[] data = null;
        // Returns null when empty instead of waiting.
        if (!this.buffers.isEmpty()) {
            if (verbose) {
                Log.d("Broker", "get, remaining: " + this.buffers.size());
            }
            data = this.buffers.remove();
        } else if (verbose) {
            Log.d("Broker", "Producer too slow...");
        }
        return data;
    }
}
