/*
 * Starts an Android LE scan that delivers results to a PendingIntent. Filters and settings come
 * from one settings object through two visitors. The returned Stoppable stops the scan and cancels
 * the intent.
 */
package app.scan.pipeline

import android.annotation.TargetApi
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.os.Build
import app.bluetooth.scan.Stoppable
import app.scan.settings.ScanSettings2
import app.scan.settings.ScanSettingsVisitor

class BleScanner<in SETTINGS_TYPE : ScanSettings2>(
    private val adapter: BluetoothAdapter?,
    private val scanSettingsTransformer: ScanSettingsVisitor<android.bluetooth.le.ScanSettings>,
    private val scanFiltersTransformer: ScanSettingsVisitor<out List<ScanFilter>>
) {

    @TargetApi(Build.VERSION_CODES.O)
    fun startScan(
        pendingIntent: PendingIntent?,
        settings: SETTINGS_TYPE
    ): Stoppable {
        // Skipped entirely, arguments included, when the adapter or its LE scanner is null;
        // otherwise a null pendingIntent throws at !!.
        adapter?.bluetoothLeScanner?.startScan(
            settings.accept(scanFiltersTransformer),
            settings.accept(scanSettingsTransformer),
            pendingIntent!!
        )

        return object : Stoppable {
            override fun stop() {
                // The scanner is looked up again at stop time; if it is null by then, only the
                // intent is cancelled.
                adapter?.bluetoothLeScanner?.stopScan(pendingIntent)
                pendingIntent?.let { it.cancel() }
            }
        }
    }
}
