/*
 * Builds one Android scan filter on the vendor service's data that passes when the low four bits
 * of the first service data byte equal 5.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.OpportunisticScanSettings

@TargetApi(21)
class EstimoteMeshFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        private val servicesUuidConfig: ServiceUuids
) : ScanFilterMapper.FilterMapper<OpportunisticScanSettings> {

    private val serviceDataPrefix = byteArrayOf(0x05.toByte())

    /**
     * Only bits set in the mask must match, so first bytes 0x05, 0x25 or 0xF5 pass and 0x06 fails.
     */
    private val serviceDataMask = byteArrayOf(0x0F.toByte())

    override fun toFilters(settings: OpportunisticScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceData(servicesUuidConfig.vendorServiceUuid, serviceDataPrefix, serviceDataMask)
                .build())
    }
}
