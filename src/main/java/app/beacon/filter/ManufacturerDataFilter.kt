/*
 * Accepts a scan result whose manufacturer-specific data for id iBeaconManuId is exactly
 * iBeaconPackLength bytes long and begins with 0x02 followed by 0x15.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanRecord
import android.os.Build
import app.scan.pipeline2.PacketRecognizer
import app.ble.scan.impl.BleScanResult

class ManufacturerDataFilter : PacketRecognizer {
    
    private val iBeaconManuId = 76
    private val iBeaconPackLength = 23

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun matches(result: BleScanResult): Boolean {
        val record: ScanRecord = result.scanRecord

        // The && order runs the null and size checks before [0] and [1] are read, so missing or
        // short data returns false rather than throwing.
        return (record.getManufacturerSpecificData(iBeaconManuId) != null
                && record.getManufacturerSpecificData(iBeaconManuId)!!.size == iBeaconPackLength
                && record.getManufacturerSpecificData(iBeaconManuId)!![0] == 0x02.toByte()
                && record.getManufacturerSpecificData(iBeaconManuId)!![1] == 0x15.toByte())
    }
}
