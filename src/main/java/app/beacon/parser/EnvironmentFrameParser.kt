/*
 * Turns one BLE scan result into an EstimoteTelemetryFrameAPacket by wrapping the service data
 * stored under serviceUuid in a ByteBuffer and decoding fixed byte offsets from it. parse passes
 * the same buffer to every private helper. Some helpers move its position before a relative read
 * and others read by absolute index, so each helper sets or bypasses the position itself and the
 * order of the named arguments does not matter. The pressure read reaches index 19, so service
 * data shorter than 20 bytes makes a read throw. The address, RSSI and timestamp come straight
 * from the scan result.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.ParcelUuid
import estimote.packet.EstimoteAcceleration
import estimote.packet.EstimoteGpio
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteMotionDuration
import estimote.packet.EstimoteTelemetryFrameAPacket
import app.scan.pipeline2.PacketParser
import app.ble.scan.impl.BleScanResult
import app.util.hex.HexCodec
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

@TargetApi(21)
internal class EnvironmentFrameParser : PacketParser<EstimoteTelemetryFrameAPacket> {

    private val serviceUuid = ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb")

    override fun parse(result: BleScanResult): EstimoteTelemetryFrameAPacket {
        // If the scan record holds no data for this UUID, ByteBuffer.wrap receives null and
        // throws, so only results carrying this service can be parsed.
        val bytes = ByteBuffer.wrap(result.scanRecord.getServiceData(serviceUuid))
        return EstimoteTelemetryFrameAPacket(
                macAddress = EstimoteMacAddress(result.device.address),
                rssi = result.rssi,
                timestamp = result.timestampNanos,
                shortId = parseNamespace(bytes),
                acceleration = parseAcceleration(bytes),
                motionState = parseMode(bytes),
                currentMotionDuration = parseIntervalPrimary(bytes),
                previousMotionDuration = parseIntervalSecondary(bytes),
                gpio = parseFlags(bytes),
                pressure = parseSensorValue(bytes)
        )
    }

    private fun parseNamespace(bytes: ByteBuffer): String {
        val data = ByteArray(8)
        // Byte 0 is skipped; bytes 1 to 8 become the hex identifier.
        bytes.position(1)
        bytes.get(data, 0, data.size)
        return HexCodec.toHex(data)
    }

    private fun parseAcceleration(bytes: ByteBuffer): EstimoteAcceleration {
        // Each axis is a signed byte scaled so 127 maps to 2.0 and -127 to -2.0; for example 0x40
        // (64) gives 64 * 2 / 127 ≈ 1.008.
        val x = bytes.get(10).toDouble().times(2.0).div(0x7F)
        val y = bytes.get(11).toDouble().times(2.0).div(0x7F)
        val z = bytes.get(12).toDouble().times(2.0).div(0x7F)
        return EstimoteAcceleration(x, y, z)
    }

    private fun parseMode(bytes: ByteBuffer): Boolean {
        // Only the two lowest bits of byte 15 are compared, so the GPIO bits that parseFlags reads
        // from the same byte do not affect this result.
        return (bytes.get(15).toInt() and 0x03) == 1
    }

    private fun parseIntervalPrimary(bytes: ByteBuffer): EstimoteMotionDuration {
        // Byte 14 holds the current motion duration.
        val byte = bytes.get(14)
        return parseInterval(byte)
    }

    private fun parseIntervalSecondary(bytes: ByteBuffer): EstimoteMotionDuration {
        // Byte 13 holds the previous motion duration.
        val byte = bytes.get(13)
        return parseInterval(byte)
    }

    // Lower six bits hold the value, upper two bits select the unit
    private fun parseInterval(byte: Byte): EstimoteMotionDuration {
        val value = HexCodec.toUnsignedInt((byte.toInt() and 0x3F).toByte())
        // Bits 6 and 7 choose the unit through parseTimeUnit; for example 0x85 gives value 5 and
        // unit bits 2, so 5 HOURS.
        val timeUnit = parseTimeUnit(HexCodec.toUnsignedInt((byte.toInt() and 0xC0).toByte()) shr 6)
        val seconds = normalizeDuration(value, timeUnit)
        return EstimoteMotionDuration(seconds, timeUnit)
    }

    private fun normalizeDuration(seconds: Int, timeUnit: TimeUnit): Int {
        return when {
            // For DAYS, values 32 to 63 are multiplied by 7 and the unit stays DAYS, so 0xE1
            // (value 33) becomes 231.
            timeUnit == TimeUnit.DAYS && seconds > 0x1F -> seconds * 7
            else -> seconds
        }
    }

    private fun parseFlags(bytes: ByteBuffer): EstimoteGpio {
        // Bits 4 to 7 of byte 15 are the four GPIO flags; each is isolated by its mask and shifted
        // down before being compared with 1.
        val gpio1 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x10).toByte()) shr 4) == 1
        val gpio2 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x20).toByte()) shr 5) == 1
        val gpio3 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x40).toByte()) shr 6) == 1
        val gpio4 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x80).toByte()) shr 7) == 1
        return EstimoteGpio(gpio1, gpio2, gpio3, gpio4)
    }

    private fun parseTimeUnit(bits: Int): TimeUnit {
        return when (bits) {
            0 -> TimeUnit.SECONDS
            1 -> TimeUnit.MINUTES
            2 -> TimeUnit.HOURS
            3 -> TimeUnit.DAYS
            else -> TimeUnit.MILLISECONDS
        }
    }

    private fun parseSensorValue(bytes: ByteBuffer): Double {
        val data = ByteArray(4)
        // Bytes 16 to 19 hold the pressure value, which makes this the read that needs at least 20
        // bytes.
        bytes.position(16)
        bytes.get(data, 0, data.size)
        return parseFixedPoint(data)
    }

    // Little-endian value with eight fractional bits
    @Suppress("MagicNumber")
    private fun parseFixedPoint(data: ByteArray): Double {
        val bits = HexCodec.toHex(data.reversedArray())
        // Example: data 00 80 01 00 is reversed to 00 01 80 00, read as 0x18000 = 98304, and
        // divided by 256 to give 384.0.
        return bits.toLong(16) / 256.0
    }
}
