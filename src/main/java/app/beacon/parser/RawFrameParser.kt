/*
 * Wraps the service data for serviceUuid without decoding it and returns it as the payload of an
 * EstimoteSecurePacket, together with the address, RSSI and timestamp of the scan result.
 */
package app.beacon.parser

import android.annotation.TargetApi
import android.os.ParcelUuid
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteSecurePacket
import app.scan.pipeline2.PacketParser
import app.ble.scan.impl.BleScanResult
import java.nio.ByteBuffer

@TargetApi(21)
class RawFrameParser : PacketParser<EstimoteSecurePacket> {

    private val serviceUuid = ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb")

    override fun parse(result: BleScanResult): EstimoteSecurePacket {
        // wrap does not copy and array() returns that backing array, so the payload is the very
        // array the scan record returned; null service data makes wrap throw.
        val bytes = ByteBuffer.wrap(result.scanRecord.getServiceData(serviceUuid))
        return EstimoteSecurePacket(
                macAddress = EstimoteMacAddress(result.device.address),
                rssi = result.rssi,
                timestamp = result.timestampNanos,
                payload = bytes.array()
        )
    }
}
