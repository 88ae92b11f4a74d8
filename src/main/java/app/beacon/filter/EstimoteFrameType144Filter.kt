/*
 * Accepts a scan result whose service data under the UUID below is present and non-empty, and
 * whose first byte equals 0b10010000 (144) in all eight bits.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketRecognizer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteFrameType144Filter : PacketRecognizer {
    private val estimoteServiceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))
    private val frameType = 0b10010000

    override fun matches(result: BleScanResult): Boolean {
        // The whole byte is compared, so 0x90 passes and 0x91 fails; the || chain stops on null or
        // empty data before index 0 is read.
        return !(result.scanRecord.getServiceData(estimoteServiceUuid) == null
                || result.scanRecord.getServiceData(estimoteServiceUuid)!!.isEmpty()
                || (result.scanRecord.getServiceData(estimoteServiceUuid)!![0].toInt( ) and 0xff) != frameType)
    }
}
