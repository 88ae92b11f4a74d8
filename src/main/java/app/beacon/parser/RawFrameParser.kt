package app.beacon.parser

import android.annotation.TargetApi
import android.os.ParcelUuid
import beacon.sdk.ble.packet.MacAddress
import beacon.sdk.ble.packet.SecurePacket
import app.scan.pipeline2.PacketParser
import app.ble.scan.impl.BleScanResult
import java.nio.ByteBuffer

@TargetApi(21)
class RawFrameParser : PacketParser<SecurePacket> {

    private val serviceUuid = ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb")

    override fun parse(result: BleScanResult): SecurePacket {
        val bytes = ByteBuffer.wrap(result.scanRecord.getServiceData(serviceUuid))
        return SecurePacket(
                address = MacAddress(result.device.address),
                rssiDbm = result.rssi,
                timestampNanos = result.timestampNanos,
                secureBytes = bytes.array()
        )
    }
}
