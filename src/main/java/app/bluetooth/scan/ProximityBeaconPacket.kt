/*
 * Packet carrying interval, timeout, connectability, distance stats, serial, range and a tag.
 */
package app.bluetooth.scan

interface ProximityBeaconPacket : Packet {
    val interval: Interval
    val isConnectable: Boolean
    val distance: BeaconDistanceStats
    val serial: String
    val timeout: Interval
    val range: Double
    val tag: PacketTag
}
