/*
 * Converts a signal strength and a transmit power into a distance estimate.
 */
package app.proximity.zones.distance

import kotlin.math.pow

class FsplDistanceCalculator {

    private val pathLossExponent = -20.0

    // Free-space path loss: 10^((rssi - txPower) / -20)
    fun calculateDistance(rssi: Int, txPower: Int): Double {
        // The Int difference is divided by a Double, so nothing truncates: a difference of -20
        // gives 10^1 = 10.0, and equal values give 1.0.
        return 10.0.pow((rssi - txPower) / pathLossExponent)
    }
}
