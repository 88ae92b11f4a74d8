/*
 * Holds one secure packet's raw payload bytes with its address, signal strength and timestamp,
 * exposing the address and rssi through TelemetryPacket's properties.
 */
package estimote.packet

import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.TelemetryPacket

data class EstimoteSecurePacket(
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long,
    override val payload: ByteArray
) : TelemetryPacket {
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
}
