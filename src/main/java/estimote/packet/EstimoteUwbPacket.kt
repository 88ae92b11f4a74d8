/*
 * Records a device id, float distance estimates keyed by string, a ranging flag, and the address,
 * rssi and timestamp exposed through Packet.
 */
package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress

data class EstimoteUwbPacket(
    val deviceId: String,
    val distanceEstimates: Map<String, Float>,
    val rangingInProgress: Boolean,
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long
) : Packet {
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
}
