/*
 * Holds the fields of one parsed Estimote Mesh packet as an immutable data class and exposes them
 * to scanning code through the Packet interface.
 */
package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress

/**
 * Распарсеный пакет Estimote Mesh.
 */
data class EstimoteMeshPacket (
    val deviceId: String,
    val meshReportHash: String,
    val meshId: Int,
    val settingsVersion: Int,
    val appVersion: String,
    val bootloaderVersion: String,
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long
):Packet {
    /**
     * Packet's txPower is read straight from rssi on every access.
     */
    override val txPower: Int
        get() = rssi
    /**
     * Returns the same macAddress object given to the constructor.
     */
    override val beaconAddress: PacketAddress
        get() = macAddress

}
