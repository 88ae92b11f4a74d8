/*
 * Marker type for packet tags; it declares no members.
 */
package app.bluetooth.scan

interface PacketTag {
}
