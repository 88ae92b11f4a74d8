package app.beacon.parser

import app.ble.scan.impl.BleScanResult
import app.bluetooth.scan.BeaconType
import app.scan.pipeline2.PacketParser
import beacon.packet.BeaconMacAddress
import beacon.packet.ConnectivityPacket

class ProximityBeaconParser : PacketParser<ConnectivityPacket> {

    override fun parse(result: BleScanResult): ConnectivityPacket =
        ConnectivityPacket(
            namespaceId = result.device.address.replace(":", ""),
            type = BeaconType.PROXIMITY_BEACON,
            hardwareVersion = "unknown",
            firmwareVersion = "unknown",
            isShaken = false,
            isPressed = false,
            nearable = false,
            macAddress = BeaconMacAddress(result.device.address),
            rssi = result.rssi,
            timestamp = result.timestampNanos
        )
}
