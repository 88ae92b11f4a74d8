/*
 * Runs a dedicated thread that takes one buffer from an AudioBroker every 20 ms and hands it to
 * the MediaController's writeSamples, logging a warning when none is waiting. start launches the
 * thread; stop ends it and waits briefly for it.
 */
package app.media.audio;

import android.util.Log;

import app.media.MediaController;
import app.media.audio.device.AudioDiagnostics;

class AudioQueueConsumer {
    private ConsumerThread thread;
    private MediaController controller;

    AudioQueueConsumer(AudioBroker broker, MediaController controller) {
        this.controller = controller;
        this.thread = new ConsumerThread("AudioQueueConsumerThread", broker);
    }

    void start() {
        if (this.thread != null) {
            this.thread.start();
        }
    }

    void stop() {
        try {
            if (this.thread != null) {
                this.thread.requestStop();
                // Waits at most one second for the loop to notice the flag; the thread reference
                // is then cleared, so a later start does nothing.
                this.thread.join(1000L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.thread = null;
        }
    }

    private class ConsumerThread extends Thread {
        private AudioBroker broker;
        private volatile boolean running = true;

        ConsumerThread(String name, AudioBroker broker) {
            super(name);
            this.broker = broker;
        }

        void requestStop() {
            this.running = false;
        }

        @Override
        public void run() {
            // A negative value is a raised Android thread priority; it is set inside run so that
            // it applies to this thread.
            android.os.Process.setThreadPriority(-19);
            Log.d("AudioQueueConsumer", "AudioQueueConsumerThread" + AudioDiagnostics.threadInfo());
            System.nanoTime();
            // The flag is checked once per pass, so stopping can take up to one write plus one 20
            // ms sleep; an interrupt is logged and the loop continues.
            while (running) {
                try {
                    short[] bytes = broker.take();
                    if(bytes != null) {
                        controller.writeSamples(bytes, bytes.length);
                        int length = bytes.length;
                    } else {
                        Log.w("AudioQueueConsumer", "Buffer empty");
                    }
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
