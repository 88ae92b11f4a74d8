/*
 * Accepts a scan result when all three tests pass: there is non-empty manufacturer data under ID
 * 0x4c, the device name begins with "EST" or "estimote" in any case, and bit 1 of the advertising
 * flags is set.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanRecord
import android.os.Build
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketRecognizer

class EstimoteDeviceFilter : PacketRecognizer {

    private val manufacturerId = 0x4c

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun hasDiscoverableFlag(scanRecord: ScanRecord): Boolean {
        // Infix and binds tighter than ==, so the mask is applied first: flags 0x06 give 0x02 and
        // pass, while 0x04 gives 0 and fails.
        return scanRecord.advertiseFlags and 0x02 == 0x02
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun matches(result: BleScanResult): Boolean {
        val scanRecord = result.scanRecord
        val manufacturerData = scanRecord.getManufacturerSpecificData(manufacturerId)
        // A null device name makes both startsWith tests null rather than true, so the record is
        // rejected.
        return !(manufacturerData == null
                || scanRecord.getManufacturerSpecificData(manufacturerId)!!.isEmpty()
                || !(scanRecord.deviceName?.startsWith("EST", ignoreCase = true) == true
                        || scanRecord.deviceName?.startsWith("estimote", ignoreCase = true) == true)
                || !hasDiscoverableFlag(scanRecord))

    }
}
