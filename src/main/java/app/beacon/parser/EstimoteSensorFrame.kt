/*
 * Decodes the service data under the UUID below into an EstimoteUwbPacket, using fixed offsets in
 * one ByteBuffer. It reads a 3-byte device id, three id-to-value readings and a one-bit flag, then
 * adds the address, RSSI and timestamp from the scan result. Each helper either sets the buffer
 * position itself or reads by absolute index, so the order in which parse calls them does not
 * matter.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketParser
import app.util.hex.toHex
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteUwbPacket
import java.nio.ByteBuffer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteSensorFrame : PacketParser<EstimoteUwbPacket> {

    private val serviceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))

    /**
     * This is the step between consecutive readings; with offset 4 the readings start at bytes 4,
     * 9 and 14 and end at byte 18.
     */
    private val stride = 5
    private val offset = 4

    // Three readings from byte 4 on, each a 3-byte id followed by a 2-byte value; byte 19 holds the flag

    private fun parseNamespace(data: ByteBuffer): String {
        val buf = ByteArray(3)
        // Byte 0 is skipped, and bytes 1..3 become the hex device id.
        data.position(1)
        data.get(buf, 0, buf.size)
        return buf.toHex()
    }

    // 2-byte little-endian value in 1/256 units
    private fun parseSensorValue(valueBytes: ByteArray): Float {
        val reversed = valueBytes.reversedArray()
        // Bytes 0x00, 0x02 reverse to 0x02, 0x00, which is hex 0200 or 512, giving 2.0; the result
        // is never negative and tops out just under 256.
        return reversed.toHex().toLong(16) / 256.0f
    }

    private fun parseSensorReadings(data: ByteBuffer): Map<String, Float> {

        val result = HashMap<String, Float>()

        for (i in 0..2) {
            val sensorNameBuf = ByteArray(3)
            val sensorValueBuf = ByteArray(2)

            data.position(i * stride + offset)

            data.get(sensorNameBuf, 0, sensorNameBuf.size)
            val sensorName = sensorNameBuf.toHex()

            data.get(sensorValueBuf, 0, sensorValueBuf.size)
            val sensorValue = parseSensorValue(sensorValueBuf)

            // A repeated id overwrites the earlier reading, so the map can end up with fewer than
            // three entries.
            result[sensorName] = sensorValue

        }

        return result
    }

    private fun parseSensorFlag(data: ByteBuffer): Boolean {
        // An absolute get leaves the position unchanged, and only bit 0 of byte 19 counts, so 0x01
        // and 0x03 both read as true.
        return (data[19].toInt() and 1) > 0
    }

    override fun parse(result: BleScanResult): EstimoteUwbPacket {
        // Absent service data, or data shorter than 20 bytes, throws here or in the first read
        // that runs past the end.
        val serviceData = ByteBuffer.wrap(result.scanRecord.getServiceData(serviceUuid))
        return EstimoteUwbPacket(
            deviceId = parseNamespace(serviceData),
            distanceEstimates = parseSensorReadings(serviceData),
            rangingInProgress = parseSensorFlag(serviceData),
            macAddress = EstimoteMacAddress(result.device.address),
            rssi = result.rssi,
            timestamp = result.timestampNanos
        )
    }
}
