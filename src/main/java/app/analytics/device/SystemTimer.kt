package app.analytics.device

/**
 * Times events relative to System time.
 */
class SystemTimer : proximity.clock.Clock {

    /**
     * Wall-clock milliseconds since the epoch. It jumps if the system clock is changed.
     */
    override val timestamp: Long
        get() = java.lang.System.currentTimeMillis()

}
