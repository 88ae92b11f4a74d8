/*
 * Packet whose reading is kept as a raw byte array payload.
 */
package app.bluetooth.scan

interface TelemetryPacket : Packet {
    val payload: ByteArray
}
