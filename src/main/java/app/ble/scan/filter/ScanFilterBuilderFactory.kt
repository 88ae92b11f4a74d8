/*
 * Hands out a new ScanFilter.Builder on each call. Being open, it can be subclassed to supply
 * other builders.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import android.os.Build

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
open class ScanFilterBuilderFactory {

  open fun newBuilder(): ScanFilter.Builder = ScanFilter.Builder()
}
