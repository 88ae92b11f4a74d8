/*
 * Decodes a scan result's service data into an EstimoteRemoteLocationPacket that holds a header
 * value and a list of neighbour entries. parse reads a big-endian short from bytes 1 and 2.
 * parseEntries then walks the rest of the backing array in fixed five-byte steps and calls
 * parseEntry for each full slot.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.ParcelUuid
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteRemoteLocationPacket
import app.scan.pipeline2.PacketParser
import app.ble.scan.impl.BleScanResult
import app.util.hex.HexCodec
import app.bluetooth.scan.Taggable
import java.nio.ByteBuffer

@TargetApi(21)
internal class HeardPacketParser : PacketParser<EstimoteRemoteLocationPacket> {

    private val serviceUuid = ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb")

    override fun parse(result: BleScanResult): EstimoteRemoteLocationPacket {
        val bytes = ByteBuffer.wrap(result.scanRecord.getServiceData(serviceUuid))
        return EstimoteRemoteLocationPacket(
                deviceId = parseCounter(bytes),
                heardPackets = parseEntries(bytes),
                macAddress = EstimoteMacAddress(result.device.address),
                rssi = result.rssi,
                timestamp = result.timestampNanos
        )
    }

    private fun parseCounter(bytes: ByteBuffer): Short {
        bytes.position(1)
        // ByteBuffer defaults to big-endian, so bytes 0x01 0x02 give 258.
        return bytes.short
    }

    // Entries of five bytes each (4-byte identifier, 1-byte negated RSSI) follow the header
    private fun parseEntries(bytes: ByteBuffer): List<Taggable> {
        val entries = ArrayList<Taggable>()
        // Entries start at index 3, after byte 0 and the two counter bytes.
        var position = 3
        while (true) {
            val nextPosition = position + 5
            // Only whole entries are read. With 18 bytes, slots start at 3, 8 and 13; the next
            // slot would end at 23, so the loop stops and any trailing partial bytes are ignored.
            if (nextPosition <= bytes.array().size) {
                entries.add(parseEntry(bytes, position))
                position = nextPosition
            } else break
        }
        return entries
    }

    private fun parseEntry(bytes: ByteBuffer, startPosition: Int): Taggable {
        val data = ByteArray(4)
        bytes.position(startPosition)
        bytes.get(data, 0, data.size)
        val shortIdentifier = HexCodec.toHex(data)
        // The stored byte is read signed and negated, so 0x50 (80) becomes an RSSI of -80.
        val rssi = -bytes.get(startPosition + data.size).toInt()
        return ParsedHeardPacket(shortIdentifier, rssi)
    }

    private data class ParsedHeardPacket(
            val shortIdentifier: String,
            val rssi: Int
    ) : Taggable
}
