package app.proximity.zone

import app.proximity.zone.ZonePosition.BORDER
import app.proximity.zone.ZonePosition.INSIDE
import app.proximity.zone.ZonePosition.OUTSIDE

/**
 * Represents a proximity zone with a minimum and maximum distance to appropriately detect when an object is inside and outside of the zone
 */
class DistanceRange(
    private val minDistance: Double,
    private val maxDistance: Double,
) {
    /**
     * With limits 1.0 and 2.0, a distance of 0.5 is INSIDE, 1.0 and 2.0 are BORDER, and 2.5 is
     * OUTSIDE.
     */
    fun classify(distance: Double): ZonePosition {
        return when {
            distance < minDistance -> INSIDE
            distance > maxDistance -> OUTSIDE
            else -> BORDER
        }
    }
}
