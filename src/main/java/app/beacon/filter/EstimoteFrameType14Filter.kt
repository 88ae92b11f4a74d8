/*
 * Accepts a scan result whose service data under the UUID below is present and non-empty, and
 * whose first byte holds 14 in its low four bits.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketRecognizer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteFrameType14Filter : PacketRecognizer {
    private val estimoteServiceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))
    private val frameType = 0b1110

    override fun matches(result: BleScanResult): Boolean {
        // Only the low nibble counts, so first bytes 0x0E and 0xFE both pass; the chain
        // short-circuits before it indexes null or empty data.
        return !(result.scanRecord.getServiceData(estimoteServiceUuid) == null
                || result.scanRecord.getServiceData(estimoteServiceUuid)!!.isEmpty()
                || (result.scanRecord.getServiceData(estimoteServiceUuid)!![0].toInt( ) and 0x0f) != frameType)
    }
}
