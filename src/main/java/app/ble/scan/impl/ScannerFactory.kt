package app.ble.scan.impl

import app.sdk.ble.scan.pipeline.DeviceScanner

interface ScannerFactory {
  /**
   * Must always return a scanner; apiLevel is compared with Android SDK version codes.
   */
  fun createScanner(apiLevel: Int): DeviceScanner
}
