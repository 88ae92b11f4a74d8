package app.sdk.proximity.core.observer.state

/**
 * How one device's enter or exit changed its zone.
 */
enum class StateChange {
    ENTERED,
    EXITED,
    INTERNAL_STATE_CHANGE,
    NO_CHANGE
}
