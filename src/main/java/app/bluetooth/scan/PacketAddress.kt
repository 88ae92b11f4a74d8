/*
 * Wraps a beacon's address as a single string value.
 */
package app.bluetooth.scan

interface PacketAddress {
    val address: String
}
