/*
 * Accepts a scan result only when its record lists the service UUID below and also carries
 * non-empty service data under that UUID, so a later parser can index that data without its own
 * null check.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketRecognizer
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EddystoneFilter : PacketRecognizer {

    private val eddystoneServiceUuid = ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"))

    override fun matches(result: BleScanResult): Boolean {
        val scanRecord = result.scanRecord
        // A record with no UUID list yields null here, and null is not true, so the record is
        // rejected; the && chain stops before the data is read.
        return scanRecord.serviceUuids?.contains(eddystoneServiceUuid) == true &&
                scanRecord.getServiceData(eddystoneServiceUuid) != null &&
                scanRecord.getServiceData(eddystoneServiceUuid)!!.isNotEmpty()
    }
}
