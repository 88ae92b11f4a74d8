/*
 * Carries one platform scan hit whose scan record is always non-null.
 */
package app.ble.scan.impl

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord

class BleScanResult(
    val device: BluetoothDevice,
    val rssi: Int,
    val timestampNanos: Long,
    val scanRecord: ScanRecord
)
