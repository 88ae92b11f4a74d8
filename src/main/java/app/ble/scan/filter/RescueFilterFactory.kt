/*
 * Builds one filter that passes any advertisement listing the vendor service UUID, with no
 * condition on its service data or manufacturer data.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.ReportDelayScanSettings

@TargetApi(21)
class RescueFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        private val servicesUuidConfig: ServiceUuids) :
        ScanFilterMapper.FilterMapper<ReportDelayScanSettings> {

    override fun toFilters(settings: ReportDelayScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceUuid(servicesUuidConfig.vendorServiceUuid)
                .build())
    }
}
