/*
 * Chooses a BeaconScanner suited to the given Android API level.
 */
package app.ble.scan.impl

import app.scan.pipeline2.BeaconScanner

interface ScannerFactory {
  fun createScanner(apiLevel: Int): BeaconScanner
}
