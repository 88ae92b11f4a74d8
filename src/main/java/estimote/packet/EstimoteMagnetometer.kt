package estimote.packet

import app.bluetooth.scan.Position

/**
 * Показания магнитометра маяка.
 *
 * @property xAxis ось x.
 * @property yAxis ось y.
 * @property zAxis ось z.
 *
 */
data class EstimoteMagnetometer(
    val xAxis: Double,
    val yAxis: Double,
    val zAxis: Double,
):Position {
    /**
     * Position x, y and z map one to one onto xAxis, yAxis and zAxis.
     */
    override val x: Double
        get() = xAxis
    override val y: Double
        get() = yAxis
    override val z: Double
        get() = zAxis
}
