/*
 * Decodes the fe9a service data of a scan result into an EstimoteLocationPacket, reading each
 * field by fixed index: the frame type from byte 0, a 16-byte hex identifier from bytes 1–16,
 * measured power from byte 17 and the channel from the low two bits of byte 18.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketParser
import app.util.hex.HexCodec
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteLocationPacket
import java.nio.ByteBuffer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LocationParser : PacketParser<EstimoteLocationPacket> {

    private val serviceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))

    override fun parse(result: BleScanResult): EstimoteLocationPacket {
        val serviceData = result.scanRecord.getServiceData(serviceUuid)
        val buffer = ByteBuffer.wrap(serviceData)

        return EstimoteLocationPacket(
            deviceId = readIdentifier(buffer),
            channel = readChannel(buffer),
            protocolVersion = readFrameType(buffer),
            measuredPower = readPowerLevel(buffer),
            macAddress = EstimoteMacAddress(result.device.address),
            rssi = result.rssi,
            timestamp = result.timestampNanos
        )
    }

    /**
     * The frame type nibble is stored as protocolVersion, so a first byte of 0x21 gives 2.
     */
    private fun readFrameType(buffer: ByteBuffer) = buffer[0].toInt().and(0xf0).shr(4)

    private fun readIdentifier(buffer: ByteBuffer): String {
        val namespaceHex = ByteArray(16)

        buffer.position(1)
        buffer.get(namespaceHex, 0, 16)

        return HexCodec.toHex(namespaceHex)
    }

    /**
     * This is read as a signed byte, so 0xC4 yields -60.
     */
    private fun readPowerLevel(buffer: ByteBuffer) = buffer[17].toInt()

    /**
     * The 0x03 mask limits the code to 0–3, so the throwing branch is not reached from here, and a
     * byte of 0x06 gives 2 and then channel 38.
     */
    private fun readChannel(buffer: ByteBuffer) = buffer[18].toInt().and(0x03).toAdvertisingChannel()

    // Maps the 2-bit channel code to a BLE advertising channel number (0 when unspecified).
    private fun Int.toAdvertisingChannel() =
        when (this) {
            0 -> 0
            1 -> 37
            2 -> 38
            3 -> 39
            else -> throw IllegalArgumentException("Wrong acme location channel value: $this")
        }
}
