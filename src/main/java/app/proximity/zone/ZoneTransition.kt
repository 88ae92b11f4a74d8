package app.proximity.zone

/**
 * Represents movement in or out of a certain zone
 */
enum class ZoneTransition {
    ENTERED,
    EXITED,
    /**
     * Returned for repeated states and for moves into or out of BORDER.
     */
    NO_CHANGE
}
