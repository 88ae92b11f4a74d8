/*
 * Describes minimum, maximum and average distance values for a beacon.
 */
package app.bluetooth.scan

interface BeaconDistanceStats {
    val minDistance: Double
    val maxDistance: Double
    val averageDistance: Double
}
