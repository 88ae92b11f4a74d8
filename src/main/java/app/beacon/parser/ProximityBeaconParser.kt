/*
 * Builds a proximity-beacon EstimoteConnectivityPacket from scan metadata alone, without reading
 * advertisement bytes, so both versions are "unknown" and all flags are false.
 */
package app.beacon.parser

import app.ble.scan.impl.BleScanResult
import app.bluetooth.scan.BeaconType
import app.scan.pipeline2.PacketParser
import estimote.packet.EstimoteMacAddress
import estimote.packet.EstimoteConnectivityPacket

class ProximityBeaconParser : PacketParser<EstimoteConnectivityPacket> {

    override fun parse(result: BleScanResult): EstimoteConnectivityPacket =
        EstimoteConnectivityPacket(
            deviceId = result.device.address.replace(":", ""),
            deviceType = BeaconType.PROXIMITY_BEACON,
            bootloaderVersion = "unknown",
            appVersion = "unknown",
            shakeToConnect = false,
            isButtonPressed = false,
            nearToConnect = false,
            macAddress = EstimoteMacAddress(result.device.address),
            rssi = result.rssi,
            timestamp = result.timestampNanos
        )
}
