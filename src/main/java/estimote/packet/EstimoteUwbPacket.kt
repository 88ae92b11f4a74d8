package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress

/**
 * distanceEstimates maps String keys to Float estimates; data-class equality compares the map
 * contents.
 */
data class EstimoteUwbPacket(
    val deviceId: String,
    val distanceEstimates: Map<String, Float>,
    val rangingInProgress: Boolean,
    override val macAddress: PacketAddress,
    override val rssi: Int,
    override val timestamp: Long
) : Packet
