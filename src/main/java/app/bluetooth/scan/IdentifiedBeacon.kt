/*
 * Packet that also carries a string identifier for its beacon.
 */
package app.bluetooth.scan

interface IdentifiedBeacon : Packet {
    val identifier: String
}
