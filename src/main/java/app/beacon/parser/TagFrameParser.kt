/*
 * Decodes service data into an EstimoteRescuePacket from three fixed fields of one ByteBuffer.
 * Bytes 1 to 4 give the device's own identifier, bytes 5 to 8 a neighbour identifier, and byte 9 a
 * status flag.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.ParcelUuid
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteRescuePacket
import app.scan.pipeline2.PacketParser
import app.ble.scan.impl.BleScanResult
import app.util.hex.HexCodec
import java.nio.ByteBuffer

@TargetApi(21)
internal class TagFrameParser : PacketParser<EstimoteRescuePacket> {

    private val serviceUuid = ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb")

    override fun parse(result: BleScanResult): EstimoteRescuePacket {
        // Missing service data for this UUID reaches wrap as null and throws; data shorter than 10
        // bytes fails on a later read.
        val bytes = ByteBuffer.wrap(result.scanRecord.getServiceData(serviceUuid))
        return EstimoteRescuePacket(
                ownId = parseBeaconId(bytes),
                neighbourDeviceId = parseTagName(bytes),
                neighbourUpToDateStatus = parseButtonPressed(bytes),
                macAddress = EstimoteMacAddress(result.device.address),
                rssi = result.rssi,
                timestamp = result.timestampNanos
        )
    }

    private fun parseBeaconId(bytes: ByteBuffer): String {
        val data = ByteArray(4)
        // Byte 0 is skipped; the four bytes become a hex string.
        bytes.position(1)
        bytes.get(data, 0, data.size)
        return HexCodec.toHex(data)
    }

    private fun parseTagName(bytes: ByteBuffer): String {
        val data = ByteArray(4)
        // The neighbour identifier directly follows the own identifier at byte 5.
        bytes.position(5)
        bytes.get(data, 0, data.size)
        return HexCodec.toHex(data)
    }

    private fun parseButtonPressed(bytes: ByteBuffer): Boolean {
        val flag = bytes.get(9)
        // The byte is compared signed, so 0x01 to 0x7F give true while 0x00 and 0x80 to 0xFF give
        // false.
        return flag > 0
    }
}
