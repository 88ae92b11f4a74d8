/*
 * Decodes the manufacturer-specific data for manufacturerId into an EstimoteNearablePacket, with
 * one private helper per field. Each helper positions the shared ByteBuffer itself before reading,
 * so the helpers do not depend on call order. Several fields share bytes: byte 12 feeds both
 * temperature and battery, byte 13 holds battery bits and the motion flag, and byte 19 holds both
 * the transmit power index and the advertising channel. Reads reach index 19, so data shorter than
 * 20 bytes makes a read throw.
 */
package app.beacon.parser

import android.annotation.TargetApi
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteNearablePacket
import app.scan.pipeline2.PacketParser
import app.ble.scan.impl.BleScanResult
import app.util.hex.HexCodec
import java.nio.ByteBuffer
import java.nio.ByteOrder

@TargetApi(21)
internal class ManufacturerFrameParser : PacketParser<EstimoteNearablePacket> {

    private val manufacturerId = 0x015D

    override fun parse(result: BleScanResult): EstimoteNearablePacket {
        // If there is no manufacturer data for this identifier, ByteBuffer.wrap receives null and
        // throws.
        val bytes = ByteBuffer.wrap(result.scanRecord.getManufacturerSpecificData(manufacturerId))
        return EstimoteNearablePacket(
                deviceId = parseNamespace(bytes),
                hardwareVersion = parseHardwareVersion(bytes),
                softwareVersion = parseFirmwareVersion(bytes),
                temperature = parseTemperature(bytes),
                batteryVoltage = parseBatteryVoltage(bytes),
                isMoving = parseFlag(bytes),
                xAcceleration = parseAxisX(bytes),
                yAcceleration = parseAxisY(bytes),
                zAcceleration = parseAxisZ(bytes),
                currentMotionStateSeconds = parseTimeout(bytes),
                previousMotionStateSeconds = parseInterval(bytes),
                txPowerLevel = parseTxPowerLevel(bytes),
                advertisingChannel = parseAdvertisingChannel(bytes),
                macAddress = EstimoteMacAddress(result.device.address),
                rssi = result.rssi,
                timestamp = result.timestampNanos
        )
    }

    private fun parseNamespace(bytes: ByteBuffer): String {
        val data = ByteArray(8)
        bytes.position(1)
        bytes.get(data, 0, data.size)
        return HexCodec.toHex(data)
    }

    private fun parseHardwareVersion(bytes: ByteBuffer): String {
        bytes.position(9)
        // The byte is compared signed and unmasked, so any value from 0x80 up is negative and
        // falls to RFU.
        return when (bytes.get().toInt()) {
            0x00 -> "Hardware unknown"
            0x01 -> "D3.2"
            0x02 -> "D3.3"
            0x03 -> "D3.4"
            0x04 -> "SB0"
            0x05 -> "Sb4b"
            0x06 -> "SB5b"
            0x07 -> "S3A6"
            0x08 -> "S3A6b"
            0x09 -> "SCA2"
            0x0A -> "SCA3"
            0x0B -> "SC1.0"
            else -> "RFU"
        }
    }

    private fun parseFirmwareVersion(bytes: ByteBuffer): String {
        bytes.position(10)
        // Masking with 0xFF makes the byte unsigned, so the cases from 0x80 up can match.
        return when (bytes.get().toInt() and 0xFF) {
            0x00 -> "Bootloader unknown"
            0x01 -> "Bootloader 1.0.0"
            0x80 -> "Main app unknown"
            0x81 -> "Main app 1.0.0"
            0x82 -> "Main app 1.0.1"
            0x83 -> "Main app 1.1.0"
            0x84 -> "Main app 1.2.0"
            0x85 -> "Main app 1.3.0"
            else -> "RFU"
        }
    }

    private fun parseTemperature(bytes: ByteBuffer): Double {
        val data = ByteArray(2)
        bytes.position(11)
        bytes.get(data, 0, data.size)
        // Lower 12 bits of the little-endian value, scaled to degrees
        val intValue = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0x0FFF
        // Shifting left by 4 puts the 12-bit sign bit at bit 15, and toShort sign-extends it, so
        // dividing by 256 equals dividing the signed 12-bit value by 16. Example: 0x90 0x01 gives
        // 400 and 6400 / 256 = 25.0; 0xF0 0x0F gives 0xFF0, which becomes -256 and then -1.0.
        return intValue.shl(4).toShort().toInt().div(256.0)
    }

    private fun parseBatteryVoltage(bytes: ByteBuffer): Double {
        val data = ByteArray(2)
        bytes.position(12)
        bytes.get(data, 0, data.size)
        // 10-bit reading spread over the upper nibble of the first byte and the low six bits of the second
        val part1 = (data[0].toInt() and 0xFF) shr 4
        val part2 = (data[1].toInt() and 0x3F) shl 4
        // The sum ranges from 0 to 1023 and is scaled linearly, so 0xF0 0x3F gives 15 + 1008 =
        // 1023 and returns exactly the multiplier.
        return (part2 + part1).toDouble()
                .times(3.5999999999999996)
                .div(1023.0)
    }

    private fun parseFlag(bytes: ByteBuffer): Boolean {
        bytes.position(13)
        // Bit 6 of byte 13; bits 0 to 5 of the same byte belong to the battery reading.
        return (bytes.get().toInt() and 0x40) > 0
    }

    private fun parseAxisX(bytes: ByteBuffer): Double {
        bytes.position(14)
        // Each axis is a signed byte times 1/64, so 64 gives 1.0 and -32 gives -0.5.
        return bytes.get().toDouble().times(0.015625)
    }

    private fun parseAxisY(bytes: ByteBuffer): Double {
        bytes.position(15)
        return bytes.get().toDouble().times(0.015625)
    }

    private fun parseAxisZ(bytes: ByteBuffer): Double {
        bytes.position(16)
        return bytes.get().toDouble().times(0.015625)
    }

    private fun parseTimeout(bytes: ByteBuffer): Int {
        bytes.position(17)
        val byte = bytes.get()
        // Upper two bits select the unit, lower six bits hold the value
        val timeUnit = (byte.toInt() and 0xC0) shr 6
        val value = byte.toInt() and 0x3F

        // Unit 3 counts days for values below 32 and weeks of (value - 32) otherwise; 0xC5 gives 5
        // days = 432000, and 0xE2 gives value 34, so 2 weeks = 1209600.
        return when (timeUnit) {
            1 -> value.times(60)
            2 -> value.times(3600)
            3 -> {
                if (value < 32) {
                    value.times(86400)
                } else {
                    (value - 32).times(604800)
                }
            }
            else -> value
        }
    }

    /**
     * Byte 18 uses the same encoding as parseTimeout, here for the previous motion state.
     */
    private fun parseInterval(bytes: ByteBuffer): Int {
        bytes.position(18)
        val byte = bytes.get()
        val timeUnit = (byte.toInt() and 0xC0) shr 6
        val value = byte.toInt() and 0x3F

        return when (timeUnit) {
            1 -> value.times(60)
            2 -> value.times(3600)
            3 -> {
                if (value < 32) {
                    value.times(86400)
                } else {
                    (value - 32).times(604800)
                }
            }
            else -> value
        }
    }

    private fun parseTxPowerLevel(bytes: ByteBuffer): Byte {
        bytes.position(19)
        // The low nibble of byte 19 indexes the eight-entry table, so 0x03 gives -12; indexes 8 to
        // 15 fall back to 4.
        val value = bytes.get().toInt() and 0x0F
        val values = intArrayOf(
                -30, -20, -16, -12, -8, -4, 0, +4
        )
        return values.getOrElse(value) { 4 }
                .toByte()
    }

    private fun parseAdvertisingChannel(bytes: ByteBuffer): Byte {
        bytes.position(19)
        // Bits 4 and 5 of byte 19 select channel 37, 38 or 39 for values 1 to 3; value 0 returns
        // -1.
        val value = (bytes.get().toInt() and 0x30) shr 4
        val values = intArrayOf(
                37, 38, 39
        )
        return if (value in 1..3) {
            values[value - 1].toByte()
        } else -1
    }
}
