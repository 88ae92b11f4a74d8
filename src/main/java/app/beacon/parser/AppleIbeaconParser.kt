/*
 * Turns the manufacturer data under ID 0x4c into a BeaconPacket. A 16-byte UUID, two 16-bit
 * numbers and a signed power byte are cut from fixed offsets, then combined with the sender's
 * address, RSSI and timestamp taken from the scan result.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketParser
import app.util.hex.toUI
import estimote.packet.BeaconPacket
import estimote.packet.EstimoteMacAddress
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AppleIbeaconParser : PacketParser<BeaconPacket> {

    private val manufacturerId = 0x4c

    // bytes 2..17 proximity UUID, 18..19 major, 20..21 minor, last byte measured power

    override fun parse(result: BleScanResult): BeaconPacket {
        // The !! throws when the record has nothing under this ID, so a recognizer must have
        // accepted the result before parse is called.
        val manufacturerData = result.scanRecord.getManufacturerSpecificData(manufacturerId)!!
        val uuid = Arrays.copyOfRange(manufacturerData, 2, 18)
        val major = Arrays.copyOfRange(manufacturerData, 18, 20)
        val minor = Arrays.copyOfRange(manufacturerData, 20, 22)
        // Byte.toInt sign-extends, so a last byte of 0xC5 becomes -59.
        val txPower = manufacturerData[manufacturerData.size - 1]
        // ByteBuffer reads big-endian by default, so the first getLong takes bytes 2..9 as the
        // high half of the UUID and the second takes bytes 10..17 as the low half.
        val uuidPacked = ByteBuffer.wrap(uuid).run {
            UUID(this.long, this.long)
        }
        // The high byte is multiplied by 256 and the low byte added, so bytes 0x01 and 0x2C give
        // 300.
        val majorPacked = major[0].toUI() * 256 + major[1].toUI()
        val minorPacked = minor[0].toUI() * 256 + minor[1].toUI()

        return BeaconPacket(
            proximityUUID = uuidPacked,
            major = majorPacked,
            minor = minorPacked,
            macAddress = EstimoteMacAddress(result.device.address),
            rssi = result.rssi,
            measuredPower = txPower.toInt(),
            timestamp = result.timestampNanos
        )
    }
}
