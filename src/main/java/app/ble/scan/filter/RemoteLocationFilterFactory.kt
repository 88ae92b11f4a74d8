/*
 * Builds one vendor service data filter whose first data byte must be exactly 0x90.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.ServiceDataScanSettings

@TargetApi(21)
class RemoteLocationFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        private val servicesUuidConfig: ServiceUuids):ScanFilterMapper.FilterMapper<ServiceDataScanSettings> {

    private val serviceDataPrefix = byteArrayOf(0x90.toByte())

    /**
     * Unlike the 0x0F masks in the other filters in this package, all eight bits are compared
     * here, so 0x91 or 0x10 fails.
     */
    private val serviceDataMask = byteArrayOf(0xFF.toByte())

    override fun toFilters(settings: ServiceDataScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceData(servicesUuidConfig.vendorServiceUuid, serviceDataPrefix, serviceDataMask)
                .build())
    }
}
