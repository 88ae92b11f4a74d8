/*
 * Builds the helpers that turn scan settings into LE scan filters and scan settings, based on what
 * the Bluetooth adapter says it can offload. Filtering uses one mapper over thirteen packet-type
 * filter factories, but only when the hardware supports filter offload; otherwise an empty mapper
 * is used. Settings come from a provider given the two constructor values plus the adapter's
 * batching-offload flag. createServicesUuidConfig supplies the ServiceUuids that createScanFilters
 * takes.
 */
package app.bluetooth.inject

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.os.Build
import app.ble.scan.filter.ConnectivityFilterMapper
import app.ble.scan.filter.EddystoneFilterMapper
import app.ble.scan.filter.EmptyFilterMapper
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
import app.scan.settings.ScanSettingsVisitor

/**
 * Both constructor values are only forwarded, unchanged, to ScanSettingsFactoryProvider.
 */
class ManufacturerScanFactory(
    private val manufacturerCode: Int,
    private val manufacturerId: String
) {
    /**
     * A null adapter counts as no offload support, because the safe call yields null and null ==
     * true is false. So both a missing adapter and hardware without filter offload get
     * EmptyFilterMapper.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun createScanFilters(
        adapter: BluetoothAdapter?,
        servicesUuidConfig: ServiceUuids
    ): ScanSettingsVisitor<out List<ScanFilter>> = if (adapter?.isOffloadedFilteringSupported == true) {
        // All factories except the iBeacon one receive the same servicesUuidConfig, and each gets
        // its own ScanFilterBuilderFactory.
        ScanFilterMapper(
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
    } else
        EmptyFilterMapper()

    /**
     * The batching flag falls back to false when the adapter is null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun createScanSettingsTransformer(adapter: BluetoothAdapter?) =
        ScanSettingsFactoryProvider(
            manufacturerCode,
            manufacturerId,
            adapter?.isOffloadedScanBatchingSupported ?: false
        )

    /**
     * Builds a new ServiceUuids on each call, so callers that need one shared config must keep the
     * instance.
     */
    fun createServicesUuidConfig() = ServiceUuids()
}
