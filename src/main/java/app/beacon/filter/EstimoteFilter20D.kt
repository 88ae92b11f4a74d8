/*
 * Accepts 20-byte service data under parceluuid whose byte 9 ends in binary 01 and whose byte 0 is
 * 0x22. Its frames never overlap those of 20A (byte 9 bits 00) or those of 20B and 20C (other
 * upper nibbles).
 */
package app.beacon.filter

import android.annotation.TargetApi
import android.os.Build
import android.os.ParcelUuid
import app.scan.pipeline2.PacketRecognizer
import app.ble.scan.impl.BleScanResult
import java.util.UUID

/**
 * estimote 20bytes service data frame
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteFilter20D: PacketRecognizer {

    private val parceluuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))

    override fun  matches(result: BleScanResult): Boolean {
        val condition_1 = result.scanRecord.getServiceData(parceluuid) != null &&
                result.scanRecord.getServiceData(parceluuid)!!.isNotEmpty()
        // Example: byte 0 = 0x22 gives (0x22 and 0xF0) shr 4 = 2 and 0x22 and 0x0F = 2, so
        // condition_4 and condition_5 both hold.
        val condition_2 = condition_1 && result.scanRecord.getServiceData(parceluuid)!!.size == 20
        // lowest two bits of byte 9
        val condition_3 = condition_2 && (result.scanRecord.getServiceData(parceluuid)!!.get(9).toInt() and 0x03) == 0x01
        // upper nibble of byte 0
        val condition_4 = condition_3 && (result.scanRecord.getServiceData(parceluuid)!!.get(0).toInt() and 0xF0).shr(4) == 2
        // lower nibble of byte 0
        val condition_5 = condition_4 && (result.scanRecord.getServiceData(parceluuid)!!.get(0).toInt() and 0x0F) == 2
        return condition_1 && condition_2 && condition_3 && condition_4 && condition_5
    }
}
