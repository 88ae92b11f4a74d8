package estimote.packet

import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.TelemetryPacket

/**
 * Generated equals and hashCode compare payload by array reference, not by its bytes.
 */
data class EstimoteSecurePacket(
    override val macAddress: PacketAddress,
    override val rssi: Int,
    override val timestamp: Long,
    override val payload: ByteArray
) : TelemetryPacket
