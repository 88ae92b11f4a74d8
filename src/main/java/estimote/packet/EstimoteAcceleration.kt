package estimote.packet

import app.bluetooth.scan.BeaconDistanceStats

/**
 * Представляет показания акслерометра.
 *
 * @property xAxis ось x.
 * @property yAxis ось y.
 * @property zAxis ось z.
 *
 */
data class EstimoteAcceleration (
    val xAxis: Double,
    val yAxis: Double,
    val zAxis: Double,
):BeaconDistanceStats {
    /**
     * BeaconDistanceStats consumers read the x, y and z accelerometer axes as min, max and average
     * distance.
     */
    override val minDistance: Double
        get() = xAxis
    override val maxDistance: Double
        get() = yAxis
    override val averageDistance: Double
        get() = zAxis

}
