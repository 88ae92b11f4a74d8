/*
 * Describes one rescue advertisement: the sender's own id and one neighbour's id and up-to-date
 * flag, with rssi and macAddress backing Packet's txPower and beaconAddress.
 */
package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress

data class EstimoteRescuePacket(
    val ownId: String,
    val neighbourDeviceId: String,
    val neighbourUpToDateStatus: Boolean,
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long
) : Packet {
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
}
