/*
 * Decides whether a BLE scan result should be passed on to a scanner's parser.
 */
package app.scan.pipeline2

import app.ble.scan.impl.BleScanResult

interface PacketRecognizer {
    fun matches(result: BleScanResult): Boolean
}
