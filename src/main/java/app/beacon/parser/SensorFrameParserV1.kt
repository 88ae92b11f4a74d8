/*
 * Decodes telemetry service data into an EstimoteTelemetryFrameAPacket using the same offsets as
 * the environment frame for identifier, acceleration, motion and GPIO. Instead of reading bytes 16
 * to 19, it sets pressure to the constant fallbackValue. parse passes one ByteBuffer to every
 * helper, and each helper either sets the position itself or reads by absolute index, so their
 * order does not matter. The highest index read is 15, so service data must be at least 16 bytes.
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
internal class SensorFrameParserV1 : PacketParser<EstimoteTelemetryFrameAPacket> {

    /**
     * Reported as pressure because this frame is not read for pressure bytes.
     */
    private val fallbackValue = -1.0
    private val serviceUuid = ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb")

    override fun parse(result: BleScanResult): EstimoteTelemetryFrameAPacket {
        // Missing service data for this UUID reaches ByteBuffer.wrap as null and throws.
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
                pressure = fallbackValue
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
        // A signed byte scaled so 127 maps to 2.0; for example -64 gives -64 * 2 / 127 ≈ -1.008.
        val x = bytes.get(10).toDouble().times(2.0).div(0x7F)
        val y = bytes.get(11).toDouble().times(2.0).div(0x7F)
        val z = bytes.get(12).toDouble().times(2.0).div(0x7F)
        return EstimoteAcceleration(x, y, z)
    }

    private fun parseMode(bytes: ByteBuffer): Boolean {
        // True only when the low two bits of byte 15 equal 1, so 0x02 or 0x03 in those bits gives
        // false.
        return (bytes.get(15).toInt() and 0x03) == 1
    }

    private fun parseIntervalPrimary(bytes: ByteBuffer): EstimoteMotionDuration {
        // Byte 14 is the current duration and byte 13 the previous one.
        val byte = bytes.get(14)
        return parseInterval(byte)
    }

    private fun parseIntervalSecondary(bytes: ByteBuffer): EstimoteMotionDuration {
        val byte = bytes.get(13)
        return parseInterval(byte)
    }

    // Lower six bits hold the value, upper two bits select the unit
    private fun parseInterval(byte: Byte): EstimoteMotionDuration {
        val value = HexCodec.toUnsignedInt((byte.toInt() and 0x3F).toByte())
        // The top two bits pick the unit and the low six bits the count; 0x45 gives 5 MINUTES.
        val timeUnit = parseTimeUnit(HexCodec.toUnsignedInt((byte.toInt() and 0xC0).toByte()) shr 6)
        val seconds = normalizeDuration(value, timeUnit)
        return EstimoteMotionDuration(seconds, timeUnit)
    }

    private fun normalizeDuration(seconds: Int, timeUnit: TimeUnit): Int {
        return when {
            // For DAYS, counts 32 to 63 are multiplied by 7 while the unit stays DAYS; 0xE1 gives
            // 33 * 7 = 231.
            timeUnit == TimeUnit.DAYS && seconds > 0x1F -> seconds * 7
            else -> seconds
        }
    }

    private fun parseFlags(bytes: ByteBuffer): EstimoteGpio {
        // Bits 4 to 7 of byte 15 map to the four GPIO flags in order; 0x30 sets the first two.
        val gpio1 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x10).toByte()) shr 4) == 1
        val gpio2 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x20).toByte()) shr 5) == 1
        val gpio3 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x40).toByte()) shr 6) == 1
        val gpio4 = (HexCodec.toUnsignedInt(bytes.get(15).toInt().and(0x80).toByte()) shr 7) == 1
        return EstimoteGpio(gpio1, gpio2, gpio3, gpio4)
    }

    private fun parseTimeUnit(bits: Int): TimeUnit {
        // parseInterval only passes 0 to 3, taken from the top two bits.
        return when (bits) {
            0 -> TimeUnit.SECONDS
            1 -> TimeUnit.MINUTES
            2 -> TimeUnit.HOURS
            3 -> TimeUnit.DAYS
            else -> TimeUnit.MILLISECONDS
        }
    }
}
