/*
 * Packet carrying major, identifier, intervals, distance stats, ambient light, position and
 * accuracy readings.
 */
package app.bluetooth.scan

interface ProximityPacket : Packet {
    val major: Int
    val interval: Interval
    val timeout: Interval
    val identifier: String
    val isConnectable: Boolean
    val distance: BeaconDistanceStats
    val ambientLightInLux: Double
    val position: Position
    val accuracy: Double
    val timeoutMillis: Interval
}
