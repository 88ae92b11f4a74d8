/*
 * Start/stop command; fromIndex maps 0 to STOP, 1 to START, and 2 or more to INVALID_VALUE.
 */
package app.gateway.types;

public enum ControlCommand {
    STOP,
    START,
    INVALID_VALUE;

    public static ControlCommand fromIndex(int index)
    {
        if (index < ControlCommand.values().length)
            return ControlCommand.values()[index];
        else
            return INVALID_VALUE;
    }
}
