/*
 * Records a remote-location advertisement: a Short device id plus the list of Taggable items it
 * reports hearing, with rssi and macAddress serving Packet's txPower and beaconAddress.
 */
package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.Taggable

data class EstimoteRemoteLocationPacket(val deviceId: Short,
                                        val heardPackets: List<Taggable>,
                                        val macAddress: PacketAddress,
                                        val rssi: Int,
                                        override val timestamp: Long): Packet {
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
}
