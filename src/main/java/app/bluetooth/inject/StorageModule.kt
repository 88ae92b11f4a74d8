/*
 * Provides device-dependent objects from three values fixed at construction. provideBleScanner
 * builds a new scanner factory from app.ble.scan.impl (not the inject-package class of the same
 * name) and asks it for the scanner matching sdkInt. providePacketScanner passes that scanner
 * through unchanged.
 */
package app.bluetooth.inject

import android.bluetooth.le.ScanFilter
import app.antenna.calibration.AntennaBiasCorrection
import app.antenna.calibration.AntennaCorrectionResolver
import app.ble.scan.impl.BleScannerFactory
import app.ble.scan.impl.BluetoothLeScannerProvider
import app.scan.pipeline2.BeaconScanner
import app.scan.settings.ScanSettingsVisitor
import g.b.h.d.a0.settings.ScanSettingsFactoryProvider

/**
 * Device-specific parts of the scan graph: the platform scanner for this SDK level and the
 * antenna correction for this manufacturer and model.
 */
class StorageModule(
    private val sdkInt: Int,
    private val manufacturer: String,
    private val model: String
) {

    /**
     * A new resolver is created and queried on every call; the result depends only on manufacturer
     * and model.
     */
    fun provideAntennaBiasCorrection(): AntennaBiasCorrection =
        AntennaCorrectionResolver().resolveCorrection(manufacturer, model)

    fun provideBleScanner(
        bluetoothLeScannerProvider: BluetoothLeScannerProvider,
        scanSettingsFactoryProvider: ScanSettingsFactoryProvider,
        scanFilters: ScanSettingsVisitor<out List<ScanFilter>>
    ): BeaconScanner =
        BleScannerFactory(bluetoothLeScannerProvider, scanSettingsFactoryProvider, scanFilters).createScanner(sdkInt)

    fun providePacketScanner(deviceScanner: BeaconScanner): BeaconScanner = deviceScanner
}
