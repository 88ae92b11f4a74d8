/*
 * Holds one decoded mirror advertisement as an immutable Packet, exposing its rssi as txPower and
 * its macAddress as beaconAddress for generic scan code.
 */
package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress

/**
 * Data class equality includes timestamp and rssi, so two sightings of one device compare unequal.
 */
data class EstimoteMirrorPacket(val deviceId: String,
                                val macAddress: PacketAddress,
                                val protocolVersion: Int,
                                val measuredPower: Int,
                                val rssi: Int,
                                val accessControl: Boolean,
                                override val timestamp: Long) : Packet {
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
}
