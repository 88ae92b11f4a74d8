/*
 * Declares a Thread subclass that adds no fields or methods.
 */
package app.media.audio;

public class PlaybackThread extends Thread {
}
