/*
 * Decodes the service data under the UUID below into an EstimoteTelemetryFrameBPacket by reading
 * fixed, partly bit-packed bytes of one ByteBuffer. Byte 15 carries interval, unit and temperature
 * bits, byte 17 carries temperature and sequence bits, and byte 19 supplies the battery level
 * whole. Every helper reads by absolute index or positions the buffer itself, so parse may call
 * them in any order. The frame needs at least 20 bytes.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.bluetooth.scan.Interval
import app.bluetooth.scan.Position
import app.scan.pipeline2.PacketParser
import app.util.hex.toHex
import app.util.hex.toUI
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteMagnetometer
import estimote.packet.EstimoteTelemetryFrameBPacket
import estimote.packet.EstimoteUptimeDuration
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteTelemetryFrameB : PacketParser<EstimoteTelemetryFrameBPacket> {

    private val serviceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))

    private fun parseDistance(data: ByteBuffer): Double {
        // The exponent comes from the high nibble of byte 13 and the multiplier from the low one,
        // so 0x24 gives 4 * 4 * 0.72 = 11.52; the result fills ambientLightInLux.
        val distance = (data[13].toUI() and 0xF0) shr 4
        val distance2 = data[13].toUI() and 0x0F
        return (Math.pow(2.0, distance.toDouble()) * distance2.toDouble() * 0.72)
    }

    private fun parseFlags(data: ByteBuffer): Int {
        // Byte 19 is the only byte read past index 18, which is why the frame must be 20 bytes
        // long; parse stores it whole as batteryLevelPercentage.
        return data[19].toUI()
    }

    private fun parseSequence(data: ByteBuffer): Int {
        // The upper six bits of byte 17 plus byte 18 shifted left by six give a 14-bit value, so
        // 0xFC and 0x01 give 63 + 64 = 127; the result fills batteryVoltageInMilliVolts.
        val seqLow = (data[17].toUI() and 0xFC) shr 2
        val seqHigh = data[18].toUI()
        return seqLow + (seqHigh shl 6)
    }

    private fun parseAcceleration(data: ByteBuffer): Position {
        // Each byte is treated as signed and scaled by 1/128, so 0x80 gives -1.0 and 0x20 gives
        // 0.25.
        val x = data[10].toDouble() / 128.0
        val y = data[11].toDouble() / 128.0
        val z = data[12].toDouble() / 128.0
        return EstimoteMagnetometer(x, y, z)
    }

    private fun parseNamespace(data: ByteBuffer): String {
        val namespaceBytes = ByteArray(8)
        // This skips byte 0 and turns bytes 1..8 into the hex shortId.
        data.position(1)
        data.get(namespaceBytes, 0, namespaceBytes.size)
        return namespaceBytes.toHex()
    }

    private fun parseTemperature(data: ByteBuffer): Double {
        val tempLow = (data[15].toUI() and 0xC0) shr 6
        val tempMid = data[16].toUI()
        val tempHigh = (data[17].toUI() and 0x03)
        // The 12-bit raw value is built from bits 6-7 of byte 15, byte 16 and bits 0-1 of byte 17,
        // and the shl/shr by 20 copies bit 11 into the sign, so raw 0x160 gives 22.0 and 0xFE0
        // gives -2.0.
        return (((tempLow + (tempMid shl 2) + (tempHigh shl 10)) shl 20) shr 20).toDouble() / 16.0
    }

    private fun parseTimeUnit(packed: Int): TimeUnit {
        return when (packed) {
            0 -> TimeUnit.SECONDS
            1 -> TimeUnit.MINUTES
            2 -> TimeUnit.HOURS
            3 -> TimeUnit.DAYS
            else -> TimeUnit.MILLISECONDS
        }
    }

    private fun normalizeInterval(timeInterval: Int, timeUnit: TimeUnit): Int {
        // Only day counts above 31 are scaled by 7, so 35 becomes 245 while any count in another
        // unit is left unchanged.
        return if (timeUnit == TimeUnit.DAYS && timeInterval > 31) {
            timeInterval * 7
        } else timeInterval
    }

    // 12-bit count from byte 14 and the low nibble of byte 15; the unit sits in bits 4-5 of byte 15
    private fun parseInterval(data: ByteBuffer): Interval {
        val intervalLow = data[14]
        // The 0x3F mask strips the two temperature bits from byte 15 before the interval nibble
        // and the unit are taken from it.
        val packedByte = (data[15].toUI() and 0x3F).toByte()
        val timeInterval = (packedByte.toUI() and 0x0F).let { lowest4 ->
            intervalLow.toUI().let { it + (lowest4 shl 8) }
        }
        // Byte 14 = 0x05 with byte 15 = 0x12 gives a count of 2 * 256 + 5 = 517 with unit 1,
        // minutes, so it is not scaled.
        val timeUnit = parseTimeUnit((packedByte.toUI()) shr 4)
        return EstimoteUptimeDuration(normalizeInterval(timeInterval, timeUnit), timeUnit)
    }

    override fun parse(result: BleScanResult): EstimoteTelemetryFrameBPacket {
        // Missing service data, or fewer than 20 bytes of it, throws in wrap or at the first
        // out-of-range read.
        val serviceData = ByteBuffer.wrap(result.scanRecord.getServiceData(serviceUuid))
        return EstimoteTelemetryFrameBPacket(
            macAddress = EstimoteMacAddress(result.device.address),
            rssi = result.rssi,
            timestamp = result.timestampNanos,
            shortId = parseNamespace(serviceData),
            magnetometer = parseAcceleration(serviceData),
            ambientLightInLux = parseDistance(serviceData),
            uptime = parseInterval(serviceData),
            temperatureInCelsiusDegrees = parseTemperature(serviceData),
            batteryVoltageInMilliVolts = parseSequence(serviceData),
            batteryLevelPercentage = parseFlags(serviceData)
        )
    }
}
