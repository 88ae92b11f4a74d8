/*
 * Common packet fields: txPower, the sender's PacketAddress and a long timestamp.
 */
package app.bluetooth.scan

interface Packet {
    val txPower: Int
    val beaconAddress: PacketAddress
    val timestamp: Long
}
