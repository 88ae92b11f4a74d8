/*
 * Turns a platform Bluetooth LE scan into an RxJava Observable of BleScanResult. On subscription,
 * scan converts the ScanSettings2 into a filter list and platform settings through two visitors,
 * registers a callback that emits single and batched results, then starts the scan. Disposal stops
 * the scan using the same callback. Start failures and scan errors reach subscribers through
 * onError.
 */
package app.ble.scan.impl

import android.annotation.TargetApi
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import app.logging.AppLoggerFactory
import app.scan.pipeline2.BeaconScanner
import app.scan.settings.ScanSettings2
import app.scan.settings.ScanSettingsVisitor
import io.reactivex.Observable
import io.reactivex.functions.Cancellable

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleScanner(
    private val bluetoothLeScanner: BluetoothLeScanner,
    private val scanSettingsTransformer: ScanSettingsVisitor<ScanSettings>,
    scanFiltersTransformer: ScanSettingsVisitor<out List<ScanFilter>>
) : BeaconScanner {

  /**
   * The cast drops the out projection so that accept yields List<ScanFilter>. This holds because
   * the list is only read, never written.
   */
  @Suppress("UNCHECKED_CAST")
  private val scanFiltersTransformer = scanFiltersTransformer as ScanSettingsVisitor<List<ScanFilter>>

  private val logger = AppLoggerFactory.getLogger(BleScanner::class.java)

  /**
   * If a result arrives with a null scanRecord, the !! throws a NullPointerException.
   */
  private fun ScanResult.toBleScanResult() = BleScanResult(
      device = device,
      rssi = rssi,
      timestampNanos = timestampNanos,
      scanRecord = scanRecord!!
  )

  @TargetApi(Build.VERSION_CODES.N)
  override fun scan(scanSettings: ScanSettings2) = Observable.create<BleScanResult> { emitter ->
    val callback = object : ScanCallback() {
      // Batched results, delivered when the platform settings set a report delay, are emitted one
      // by one in list order.
      override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach { emitter.onNext(it.toBleScanResult()) }
      }

      override fun onScanFailed(errorCode: Int) {
        // The isDisposed check keeps an error from being delivered after the subscriber has gone.
        if (!emitter.isDisposed) emitter.onError(Exception("Bluetooth Low Energy scan failed with error code: $errorCode"))
      }

      override fun onScanResult(callbackType: Int, result: ScanResult) = emitter.onNext(result.toBleScanResult())
    }

    // If emitter is disposed, stop scan
    emitter.setCancellable(object : Cancellable {
      // stopScan identifies the scan by its callback, so it must receive the same instance that
      // was passed to startScan.
      override fun cancel() {
        try {
          bluetoothLeScanner.stopScan(callback)
        } catch (e: IllegalStateException) {
          logger e "Unable to stop scan while Bluetooth Adapter is not turned ON (Bluetooth is probably disabled)"
          IllegalStateException("Unable to stop scan while Bluetooth Adapter is not turned ON (Bluetooth is probably disabled)")
        }
      }
    })

    // The filters are computed first, then the platform settings, matching the order of
    // startScan's parameters.
    try {
      bluetoothLeScanner.startScan(
          scanSettings accept scanFiltersTransformer,
          scanSettings accept scanSettingsTransformer,
          callback
      )
    } catch (e: IllegalStateException) {
      logger e "Unable to start scan while Bluetooth Adapter is not turned ON (Bluetooth is probably disabled)"
      val exception = IllegalStateException("Unable to start scan while Bluetooth Adapter is not turned ON (Bluetooth is probably disabled)")
      // If emitter is disposed, we cannot call onError (again)
      if (!emitter.isDisposed)
        emitter.onError(exception)
    }
  }
}
