/*
 * Used where scanning cannot run: every subscription to scan fails immediately with an
 * IllegalStateException carrying the rationale.
 */
package app.ble.scan.impl

import app.scan.pipeline2.BeaconScanner
import app.scan.settings.ScanSettings2
import io.reactivex.Observable

class UnsupportedScanner(private val rationale: String) : BeaconScanner {
  override fun scan(scanSettings: ScanSettings2): Observable<BleScanResult> =
      Observable.error(IllegalStateException(rationale))
}
