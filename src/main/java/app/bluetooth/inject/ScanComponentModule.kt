/*
 * Assembles a PacketScanner. It asks the settings provider for a settings factory, builds a filter
 * mapper from thirteen packet-type filter factories, and passes both, with the adapter, to
 * ScanFactory. Unlike ManufacturerScanFactory.createScanFilters, it always builds the full mapper
 * and never checks the adapter for filter-offload support.
 */
package app.bluetooth.inject

import android.bluetooth.BluetoothAdapter
import app.ble.scan.filter.ConnectivityFilterMapper
import app.ble.scan.filter.EddystoneFilterMapper
import app.ble.scan.filter.IbeaconFilterFactory
import app.ble.scan.filter.LocationFilterMapper
import app.ble.scan.filter.LteBeaconFilterFactory
import app.ble.scan.filter.EstimoteMeshFilterFactory
import app.ble.scan.filter.MirrorFilterFactory
import app.ble.scan.filter.NearableFilterFactory
import app.ble.scan.filter.RemoteLocationFilterFactory
import app.ble.scan.filter.RescueFilterFactory
import app.ble.scan.filter.ScanFilterBuilderFactory
import app.ble.scan.filter.ScanFilterMapper
import app.ble.scan.filter.SecureFilterFactory
import app.ble.scan.filter.ServiceUuids
import app.ble.scan.filter.TelemetryFilterFactory
import app.ble.scan.filter.UwbFilterFactory
import g.b.h.d.a0.settings.ScanSettingsFactoryProvider
import app.bluetooth.scan.PacketScanner
import app.di.injector.ScanFactory

class ScanComponentModule {

    /**
     * The adapter may be null; it is passed on to ScanFactory as it is.
     */
    fun createBluetoothScanner(
        adapter: BluetoothAdapter?,
        scanSettingsTransformerProvider: ScanSettingsFactoryProvider,
        servicesUuidConfig: ServiceUuids
    ): PacketScanner {
        // The factory obtained here becomes the scanner's settings transformer.
        val scanSettingsTransformer = scanSettingsTransformerProvider.createScanSettingsFactory()
        // Same thirteen factories, in the same order, as the offload branch of
        // ManufacturerScanFactory.createScanFilters; adding a packet type means updating both
        // lists.
        val scanFiltersTransformer = ScanFilterMapper(
            IbeaconFilterFactory(ScanFilterBuilderFactory()),
            EddystoneFilterMapper(ScanFilterBuilderFactory(), servicesUuidConfig),
            TelemetryFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            LocationFilterMapper(ScanFilterBuilderFactory(), servicesUuidConfig),
            EstimoteMeshFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            MirrorFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            UwbFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            NearableFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            ConnectivityFilterMapper(ScanFilterBuilderFactory(), servicesUuidConfig),
            SecureFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            RescueFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            LteBeaconFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig),
            RemoteLocationFilterFactory(ScanFilterBuilderFactory(), servicesUuidConfig)
        )
        // ScanFactory is returned as the declared PacketScanner type.
        return ScanFactory(
            adapter,
            scanSettingsTransformer,
            scanFiltersTransformer
        )
    }
}
