/*
 * Packet reading that adds a string UUID and an integer minor value.
 */
package app.bluetooth.scan

interface IbeaconPacket : Packet {
    val uuid: String
    val minor: Int
}
