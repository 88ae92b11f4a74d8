/*
 * Abstracts the BLE source: scan turns the given settings into a stream of raw scan results.
 */
package app.scan.pipeline2

import app.ble.scan.impl.BleScanResult
import app.scan.settings.ScanSettings2
import io.reactivex.Observable

interface BeaconScanner {
    fun scan(scanSettings: ScanSettings2): Observable<BleScanResult>
}
