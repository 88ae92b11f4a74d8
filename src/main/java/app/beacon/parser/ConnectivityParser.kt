/*
 * Decodes one BLE scan result into an EstimoteConnectivityPacket from two byte sources: service
 * data under the fe9a UUID and manufacturer data under id 0x015D. The high nibble of the first
 * service byte selects the layout. Frames 0 and 1 take versions from bytes 17–19 and derive the
 * beacon type from them, while other frames read a type byte at 17 and report versions as "0.0.0".
 * Every reader sets an absolute position or index first, so the helpers can run in any order and
 * more than once on the same Pair.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.bluetooth.scan.BeaconType
import app.scan.pipeline2.PacketParser
import app.util.hex.HexCodec
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteConnectivityPacket
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.experimental.and

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ConnectivityParser : PacketParser<EstimoteConnectivityPacket> {

    private val serviceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))
    /**
     * Manufacturer id used to fetch the block whose byte 1 holds the connect and button flags.
     */
    private val manufacturerId = 0x015D
    // Used when the scan record carries no manufacturer data, so the flag reads find zeros.
    private val defaultManufacturerData = byteArrayOf(0, 0, 0, 0, 0, 0)

    override fun parse(result: BleScanResult): EstimoteConnectivityPacket {
        val serviceData = result.scanRecord.getServiceData(serviceUuid)
        val serviceBuffer = ByteBuffer.wrap(serviceData)
        val manufacturerData =
            result.scanRecord.getManufacturerSpecificData(manufacturerId) ?: defaultManufacturerData
        val manufacturerBuffer = ByteBuffer.wrap(manufacturerData)
        // The first element is service data and the second is manufacturer data, and every helper
        // below relies on this order.
        val buffers = Pair(serviceBuffer, manufacturerBuffer)

        return when (readFrameType(buffers)) {
            // Frame types 0 and 1 carry real version bytes, while any other type uses byte 17 as a
            // type byte, so those frames report fixed "0.0.0" versions instead.
            0, 1 ->
                EstimoteConnectivityPacket(
                    deviceId = readNamespaceId(buffers),
                    deviceType = resolveBeaconType(buffers, readFrameType(buffers)),
                    bootloaderVersion = readHardwareVersion(buffers),
                    appVersion = readFirmwareVersion(buffers),
                    shakeToConnect = readFlagBit1(buffers),
                    isButtonPressed = readFlagBit4(buffers),
                    nearToConnect = readFlagBit2(buffers),
                    macAddress = EstimoteMacAddress(result.device.address),
                    rssi = result.rssi,
                    timestamp = result.timestampNanos
                )
            else ->
                EstimoteConnectivityPacket(
                    deviceId = readNamespaceId(buffers),
                    deviceType = resolveBeaconType(buffers, readFrameType(buffers)),
                    bootloaderVersion = "0.0.0",
                    appVersion = "0.0.0",
                    shakeToConnect = readFlagBit1(buffers),
                    isButtonPressed = readFlagBit4(buffers),
                    nearToConnect = readFlagBit2(buffers),
                    macAddress = EstimoteMacAddress(result.device.address),
                    rssi = result.rssi,
                    timestamp = result.timestampNanos
                )
        }
    }

    private fun readFrameType(buffers: Pair<ByteBuffer, ByteBuffer>): Int {
        val frameTypeHex = ByteArray(1)

        buffers.first.position(0)
        buffers.first.get(frameTypeHex, 0, 1)

        // Masking before the shift drops the sign extension from toInt(), so a first byte of 0xA1
        // gives 0xA0 and then 10.
        return frameTypeHex[0].toInt().and(0xf0).shr(4)
    }

    private fun readNamespaceId(buffers: Pair<ByteBuffer, ByteBuffer>): String {
        val namespaceHex = ByteArray(16)

        buffers.first.position(1)
        buffers.first.get(namespaceHex, 0, 16)

        return HexCodec.toHex(namespaceHex)
    }

    private fun resolveBeaconType(buffers: Pair<ByteBuffer, ByteBuffer>, frameType: Int) =
        when (frameType) {
            0, 1 -> resolveLegacyType(buffers)
            else -> parseTypeByte(buffers)
        }

    private fun parseTypeByte(buffers: Pair<ByteBuffer, ByteBuffer>): BeaconType {
        val typeByte = ByteArray(1)

        buffers.first.position(17)
        buffers.first.get(typeByte, 0, 1)

        // Signed byte values above 0x7F become negative and, like 0 and anything above 7, map to
        // UNKNOWN.
        return when (typeByte[0].toInt()) {
            0 -> BeaconType.UNKNOWN
            1 -> BeaconType.PROXIMITY_TAG
            2 -> BeaconType.PROXIMITY_BEACON
            3 -> BeaconType.LOCATION_BEACON
            4 -> BeaconType.UWB_BEACON
            5 -> BeaconType.MIRROR
            6 -> BeaconType.LTE_BEACON
            7 -> BeaconType.NEARABLE
            else -> BeaconType.UNKNOWN
        }
    }

    // Older frames carry no type byte; known version pairs identify LTE beacons.
    private fun resolveLegacyType(buffers: Pair<ByteBuffer, ByteBuffer>): BeaconType {
        val beaconVersion = readFirmwareVersion(buffers)
        val bootloaderVersion = readHardwareVersion(buffers)

        // Both strings must match one listed pair together, and every other combination is treated
        // as LOCATION_BEACON.
        return if ((beaconVersion == "15.15.15" && bootloaderVersion == "15.15.15") ||
            (beaconVersion == "0.0.0" && bootloaderVersion == "0.1.11") ||
            (beaconVersion == "0.0.12" && bootloaderVersion == "0.0.1") ||
            (beaconVersion == "0.0.13" && bootloaderVersion == "0.0.1") ||
            (beaconVersion == "0.0.15" && bootloaderVersion == "0.0.1")) {
            BeaconType.LTE_BEACON
        } else {
            BeaconType.LOCATION_BEACON
        }
    }


    /**
     * The absolute get(1) on the manufacturer buffer leaves its position unchanged, and with the
     * six-byte zero default all three flags read false.
     */
    private fun readFlagBit1(buffers: Pair<ByteBuffer, ByteBuffer>) =
        buffers.second.get(1).toInt().and(0x01) > 0

    private fun readFlagBit2(buffers: Pair<ByteBuffer, ByteBuffer>) =
        buffers.second.get(1).toInt().and(0x02) > 0

    private fun readFlagBit4(buffers: Pair<ByteBuffer, ByteBuffer>) =
        buffers.second.get(1).toInt().and(0x04) > 0

    /**
     * Reads bytes 17 and 18 as the low nibble of the second byte, then the high and low nibbles of
     * the first, so 0x2F, 0x03 gives "3.2.15".
     */
    private fun readFirmwareVersion(buffers: Pair<ByteBuffer, ByteBuffer>): String {
        val version = ByteArray(2)

        buffers.first.position(17)
        buffers.first.get(version, 0, 2)

        return "${version[1].formatLowNibble()}.${version[0].toInt().shr(4).formatLowNibble()}.${version[0].formatLowNibble()}"
    }

    /**
     * Uses bytes 18 and 19, overlapping the firmware read by one byte: the high then low nibble of
     * the second byte, then the high nibble of the first, so 0x40, 0x12 gives "1.2.4".
     */
    private fun readHardwareVersion(buffers: Pair<ByteBuffer, ByteBuffer>): String {
        val version = ByteArray(2)

        buffers.first.position(18)
        buffers.first.get(version, 0, 2)

        return "${version[1].toInt().shr(4).formatLowNibble()}.${version[1].formatLowNibble()}.${version[0].toInt().shr(4).formatLowNibble()}"
    }

    private fun Byte.formatLowNibble() = this.and(0x0f).toString()

    /**
     * The shift runs on a sign-extended Int, so masking afterwards keeps a byte like 0xF3 to the
     * single value 15.
     */
    private fun Int.formatLowNibble() = this.and(0x0f).toString()
}
