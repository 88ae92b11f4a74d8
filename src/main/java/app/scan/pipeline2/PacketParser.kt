/*
 * Converts one BLE scan result into a packet. The out variance lets a parser of a subtype be
 * passed where a supertype is expected.
 */
package app.scan.pipeline2

import app.ble.scan.impl.BleScanResult

interface PacketParser<out PACKET_TYPE> {
    fun parse(result: BleScanResult): PACKET_TYPE
}
