/*
 * Wraps a possibly null adapter; the safe call makes getBluetoothLeScanner return null when the
 * adapter is absent.
 */
package app.ble.scan.impl

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.os.Build

class BluetoothLeScannerProvider(private val adapter: BluetoothAdapter?) {

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  fun getBluetoothLeScanner() = adapter?.bluetoothLeScanner
}
