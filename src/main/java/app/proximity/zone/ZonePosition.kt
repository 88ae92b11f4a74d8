package app.proximity.zone

/**
 * Represents whether an object at a certain distance is in, out, or on the border of a zone
 */
enum class ZonePosition {
    INSIDE,
    OUTSIDE,
    /**
     * Covers the range between both limits, inclusive. This state alone never produces a
     * transition.
     */
    BORDER
}
