/*
 * Builds two filters, one for the vendor service UUID and one for the device information service
 * UUID. Android reports an advertisement that matches any filter in the list, so either UUID alone
 * is enough.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.LowLatencyScanSettings

@TargetApi(21)
class LteBeaconFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        private val servicesUuidConfig: ServiceUuids) :
        ScanFilterMapper.FilterMapper<LowLatencyScanSettings> {

    override fun toFilters(settings: LowLatencyScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceUuid(servicesUuidConfig.vendorServiceUuid)
                .build(),
                filterBuilderFactory.newBuilder()
                        .setServiceUuid(servicesUuidConfig.deviceInfoServiceUuid)
                        .build())
    }
}
