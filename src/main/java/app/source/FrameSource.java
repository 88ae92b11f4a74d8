/*
 * Abstract base declaring a single process() step for subclasses to implement.
 */
package app.source;

public abstract class FrameSource {

    public abstract void process();
}
