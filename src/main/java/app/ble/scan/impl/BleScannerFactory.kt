/*
 * Picks a BeaconScanner for an API level. Below LOLLIPOP, or when no LE scanner is available, it
 * returns an UnsupportedScanner whose scan fails at once. Otherwise it returns a BleScanner built
 * from the platform scanner, a fresh settings visitor and the shared filter visitor.
 */
package app.ble.scan.impl

import android.bluetooth.le.ScanFilter
import android.os.Build
import g.b.h.d.a0.settings.ScanSettingsFactoryProvider
import app.scan.settings.ScanSettingsVisitor

class BleScannerFactory(
    private val bluetoothLeScannerProvider: BluetoothLeScannerProvider,
    private val scanSettingsTransformerProvider: ScanSettingsFactoryProvider,
    scanFiltersTransformer: ScanSettingsVisitor<out List<ScanFilter>>
) : ScannerFactory {

  @Suppress("UNCHECKED_CAST")
  private val scanFiltersTransformer = scanFiltersTransformer as ScanSettingsVisitor<List<ScanFilter>>

  /**
   * A null from the provider, for example when there is no adapter, falls through ?: to
   * UnsupportedScanner.
   */
  private fun createBluetoothScanner() = bluetoothLeScannerProvider.getBluetoothLeScanner()?.let {
    BleScanner(it,
        scanFiltersTransformer = scanFiltersTransformer,
        scanSettingsTransformer = scanSettingsTransformerProvider.createScanSettingsFactory()
    )
  } ?: UnsupportedScanner("Unable to create bluetooth LE scanner instance")

  override fun createScanner(apiLevel: Int) =
      if (apiLevel < Build.VERSION_CODES.LOLLIPOP) {
        UnsupportedScanner("Android < 5.0 is not supported")
      } else {
        createBluetoothScanner()
      }
}
