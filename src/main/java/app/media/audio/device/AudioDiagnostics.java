/*
 * Builds a log suffix naming the calling thread: its kernel thread id, its Java thread name and
 * its scheduling priority.
 */
package app.media.audio.device;

/**
 * Describes the calling thread for audio logs.
 */
public final class AudioDiagnostics {
    private AudioDiagnostics() {
    }

    public static String threadInfo() {
        Thread t = Thread.currentThread();
        // The priority is looked up for myTid(), so it belongs to the calling thread itself.
        return " [tid=" + android.os.Process.myTid() + ", name=" + t.getName() + ", priority="
                + android.os.Process.getThreadPriority(android.os.Process.myTid()) + "]";
    }
}
