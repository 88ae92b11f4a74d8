/*
 * Supplies the Bluetooth objects built from the application Context: the system BluetoothManager,
 * its adapter (null on devices without Bluetooth), and a BluetoothLeScannerProvider that wraps
 * that possibly null adapter.
 */
package app.bluetooth.inject

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import app.ble.scan.impl.BluetoothLeScannerProvider

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BluetoothModule(private val applicationContext: Context) {

    fun provideAdapter(bluetoothManager: BluetoothManager) = bluetoothManager.adapter

    fun provideAdapterWrapper(
        adapter: BluetoothAdapter?
    ) = BluetoothLeScannerProvider(adapter)

    fun provideBluetoothManager(): BluetoothManager {
        // If the system returns no Bluetooth service, this cast to a non-null type throws.
        return applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }
}
