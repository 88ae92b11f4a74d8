package app.gateway.types;

/* Generic model state enumeration,
 * all units may derive or map their status
 * to this enumeration
 */
public enum ConnState {
    /**
     * The RTSP mapping never produces WAIT_IN or INVALID_VALUE.
     */
    IDLE,
    CONNECTED,
    CLOSED,
    WAIT_IN,
    WAIT_OUT,
    INVALID_VALUE
}
