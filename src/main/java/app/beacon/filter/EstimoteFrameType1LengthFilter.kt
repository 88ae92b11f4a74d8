/*
 * Accepts a scan result whose service data under the UUID below is exactly 0x13 (19) bytes long
 * and whose first byte holds 1 in its low four bits.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketRecognizer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteFrameType1LengthFilter : PacketRecognizer {
    private val estimoteServiceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))
    private val frameType = 1
    private val length = 0x13

    override fun matches(result: BleScanResult): Boolean {
        // The tests run left to right and stop at the first one that fails, so size and index are
        // read only on present, non-empty data: a 19-byte array starting 0x21 passes, and one
        // starting 0x22 fails.
        return !(result.scanRecord.getServiceData(estimoteServiceUuid) == null
                || result.scanRecord.getServiceData(estimoteServiceUuid)!!.isEmpty()
                || result.scanRecord.getServiceData(estimoteServiceUuid)!!.size != length
                || (result.scanRecord.getServiceData(estimoteServiceUuid)!![0].toInt() and 0x0f) != frameType)
    }
}
