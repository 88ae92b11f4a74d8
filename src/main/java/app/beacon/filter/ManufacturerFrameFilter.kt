/*
 * Accepts a scan result whose manufacturer-specific data under ID 0x015d is exactly 20 bytes long
 * and whose first byte, compared in all eight bits, equals 1.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketRecognizer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ManufacturerFrameFilter : PacketRecognizer {
    private val estimoteServiceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))
    private val estimoteManufacturerId = 0x015d
    private val frameType = 1
    private val length = 20

    override fun matches(result: BleScanResult): Boolean {
        // The || chain stops on null or empty data before the size or the index is read: a 20-byte
        // array starting 0x01 passes, one starting 0x11 fails on the full-byte compare, and a
        // 19-byte one fails on length.
        return !(result.scanRecord.getManufacturerSpecificData(estimoteManufacturerId) == null
                || result.scanRecord.getManufacturerSpecificData(estimoteManufacturerId)!!.isEmpty()
                || result.scanRecord.getManufacturerSpecificData(estimoteManufacturerId)!!.size != length
                || (result.scanRecord.getManufacturerSpecificData(estimoteManufacturerId)!![0].toInt() and 0xFF) != frameType)
    }
}
