/*
 * Decodes the fe9a service data of a scan result into an EstimoteMeshPacket by fixed offsets.
 * Bytes 1–4 give the hex device id and 5–8 the hex mesh report hash. Bytes 9–12 and 13–16 give two
 * little-endian ints for mesh id and settings version, and bytes 17–19 give the firmware and
 * hardware versions. Each helper sets an absolute position before its bulk get, so the order of
 * the arguments in parse does not change the values.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketParser
import app.util.hex.HexCodec
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteMeshPacket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.experimental.and

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class TelemetryParser : PacketParser<EstimoteMeshPacket> {

    private val serviceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))

    override fun parse(result: BleScanResult): EstimoteMeshPacket {
        val serviceData = result.scanRecord.getServiceData(serviceUuid)
        val buffer = ByteBuffer.wrap(serviceData)

        return EstimoteMeshPacket(
            deviceId = readNamespaceId(buffer),
            meshReportHash = readShortId(buffer),
            meshId = readPrimaryCounter(buffer),
            settingsVersion = readSecondaryCounter(buffer),
            appVersion = readFirmwareVersion(buffer),
            bootloaderVersion = readHardwareVersion(buffer),
            macAddress = EstimoteMacAddress(result.device.address),
            rssi = result.rssi,
            timestamp = result.timestampNanos
        )
    }

    private fun readNamespaceId(buffer: ByteBuffer): String {
        val namespaceHex = ByteArray(4)

        buffer.position(1)
        buffer.get(namespaceHex, 0, 4)

        return HexCodec.toHex(namespaceHex)
    }

    private fun readPrimaryCounter(buffer: ByteBuffer): Int {
        val counterHex = ByteArray(4)

        buffer.position(9)
        buffer.get(counterHex, 0, 4)

        // Copies the bytes into a separate little-endian buffer because the wrapped service buffer
        // reads big-endian by default, so bytes 01 00 00 00 give 1.
        return ByteBuffer.wrap(counterHex).order(ByteOrder.LITTLE_ENDIAN).getInt()
    }

    private fun readSecondaryCounter(buffer: ByteBuffer): Int {
        val counterHex = ByteArray(4)

        buffer.position(13)
        buffer.get(counterHex, 0, 4)

        return ByteBuffer.wrap(counterHex).order(ByteOrder.LITTLE_ENDIAN).getInt()
    }

    private fun readShortId(buffer: ByteBuffer): String {
        val shortIdentifierHex = ByteArray(4)

        buffer.position(5)
        buffer.get(shortIdentifierHex, 0, 4)

        return HexCodec.toHex(shortIdentifierHex)
    }

    private fun readFirmwareVersion(buffer: ByteBuffer): String {
        val version = ByteArray(2)

        buffer.position(17)
        buffer.get(version, 0, 2)

        // Takes the low nibble of byte 18, then the high and low nibbles of byte 17, so 0x2F, 0x03
        // yields "3.2.15".
        return "${version[1].formatLowNibble()}.${version[0].toInt().shr(4).formatLowNibble()}.${version[0].formatLowNibble()}"
    }

    private fun readHardwareVersion(buffer: ByteBuffer): String {
        val version = ByteArray(2)

        buffer.position(18)
        buffer.get(version, 0, 2)

        // Shares byte 18 with the firmware read, taking the high and low nibbles of byte 19 and
        // then the high nibble of byte 18, so 0x40, 0x12 yields "1.2.4".
        return "${version[1].toInt().shr(4).formatLowNibble()}.${version[1].formatLowNibble()}.${version[0].toInt().shr(4).formatLowNibble()}"
    }

    private fun Byte.formatLowNibble() = this.and(0x0f).toString()

    /**
     * Masking after the shift removes the sign extension, so a byte of 0xF3 still gives 15.
     */
    private fun Int.formatLowNibble() = this.and(0x0f).toString()
}
