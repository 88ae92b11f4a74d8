/*
 * Implements PacketScanner by wiring the Bluetooth adapter and the two settings visitors into one
 * BleScanner. Each ibeacon() call wraps that scanner in a pending-intent launcher.
 */
package app.di.injector

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import app.bluetooth.scan.PacketScanner
import app.scan.launcher.PendingIntentScanLauncher
import app.scan.pipeline.BleScanner
import app.scan.settings.ScanSettingsVisitor

internal class ScanFactory(
        private val adapter: BluetoothAdapter?,
        private val settingsTransformer: ScanSettingsVisitor<ScanSettings>,
        scanFiltersTransformer: ScanSettingsVisitor<List<ScanFilter>>
) : PacketScanner
{
    private val filtersTransformer: ScanSettingsVisitor<List<ScanFilter>> = scanFiltersTransformer

    override fun ibeacon(): PacketScanner.IbeaconScannerBuilder
    {
        // A new launcher per call means power and match modes chosen on one builder never carry
        // over to the next. The nullable adapter is passed through as is.
        return PendingIntentScanLauncher(
                BleScanner(adapter, settingsTransformer, filtersTransformer))
    }
}
