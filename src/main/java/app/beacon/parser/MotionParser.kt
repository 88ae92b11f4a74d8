/*
 * Decodes the fe9a service data of a scan result into an EstimoteMirrorPacket. It takes the frame
 * type from the high nibble of byte 0, a 16-byte hex identifier from bytes 1–16, signed measured
 * power from byte 17 and an access-control flag from byte 18.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketParser
import app.util.hex.HexCodec
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteMirrorPacket
import java.nio.ByteBuffer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MotionParser : PacketParser<EstimoteMirrorPacket> {

    private val serviceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))

    override fun parse(result: BleScanResult): EstimoteMirrorPacket {
        val serviceData = result.scanRecord.getServiceData(serviceUuid)
        val buffer = ByteBuffer.wrap(serviceData)

        return EstimoteMirrorPacket(
            deviceId = readInstanceId(buffer),
            macAddress = EstimoteMacAddress(result.device.address),
            protocolVersion = readFrameType(buffer),
            measuredPower = readPowerLevel(buffer),
            rssi = result.rssi,
            accessControl = hasFlagBit7(buffer),
            timestamp = result.timestampNanos
        )
    }

    /**
     * Masking with 0xf0 before the shift keeps the result in 0–15 despite the signed byte.
     */
    private fun readFrameType(buffer: ByteBuffer) = buffer[0].toInt().and(0xf0).shr(4)

    private fun readInstanceId(buffer: ByteBuffer): String {
        val namespaceHex = ByteArray(16)

        buffer.position(1)
        buffer.get(namespaceHex, 0, 16)

        return HexCodec.toHex(namespaceHex)
    }

    private fun readPowerLevel(buffer: ByteBuffer) = buffer[17].toInt()

    /**
     * Tests the top bit: a byte of 0x80 sign-extends to -128, but the mask leaves 128, which is
     * positive, so the flag is true.
     */
    private fun hasFlagBit7(buffer: ByteBuffer) = buffer[18].toInt().and(0x80) > 0
}
