/*
 * Builds an EddystoneUidPacket without reading any scan-record bytes. Namespace, instance and MAC
 * address are left empty, and only the result's RSSI and timestamp carry over.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.Build
import app.ble.scan.impl.BleScanResult
import app.scan.pipeline2.PacketParser
import estimote.packet.EstimoteMacAddress
import estimote.packet.EddystoneUidPacket

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EmptyBeaconParser : PacketParser<EddystoneUidPacket> {

    override fun parse(result: BleScanResult) =
        EddystoneUidPacket(
            namespace = "",
            instance = "",
            macAddress = EstimoteMacAddress(""),
            rssi = result.rssi,
            timestamp = result.timestampNanos
        )
}
