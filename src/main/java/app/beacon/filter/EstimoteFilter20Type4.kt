/*
 * Accepts 20-byte service data under parceluuid whose first byte has lower nibble 4. Unlike the
 * other 20-byte filters, it ignores byte 9 and the upper nibble, so 0x04, 0x14 and 0xF4 all match.
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.scan.pipeline2.PacketRecognizer
import app.ble.scan.impl.BleScanResult
import java.util.UUID

/**
 * estimote 20bytes service data frame with lower nibble 4
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteFilter20Type4: PacketRecognizer {

    private val parceluuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))

    override fun  matches(result: BleScanResult): Boolean {
        val condition_1 = result.scanRecord.getServiceData(parceluuid) != null &&
                result.scanRecord.getServiceData(parceluuid)!!.isNotEmpty()
        // 20A to 20D all require lower nibble 2, so none of them accepts a frame this filter
        // accepts.
        val condition_2 = condition_1 && result.scanRecord.getServiceData(parceluuid)!!.size == 20
        // lower nibble of byte 0
        val condition_3 = condition_2 && (result.scanRecord.getServiceData(parceluuid)!!.get(0).toInt() and 0x0F) == 4
        return condition_1 && condition_2 && condition_3
    }
}
