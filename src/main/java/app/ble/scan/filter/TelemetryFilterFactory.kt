/*
 * Builds one vendor service data filter that passes when the low nibble of the first data byte is
 * 2.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.AllMatchScanSettings

@TargetApi(21)
class TelemetryFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        private val servicesUuidConfig: ServiceUuids) :
        ScanFilterMapper.FilterMapper<AllMatchScanSettings> {

    private val serviceDataPrefix = byteArrayOf(0x02.toByte())

    /**
     * The high nibble is ignored, so 0x12 and 0xA2 pass while 0x03 fails.
     */
    private val serviceDataMask = byteArrayOf(0x0F.toByte())

    override fun toFilters(settings: AllMatchScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceData(servicesUuidConfig.vendorServiceUuid, serviceDataPrefix, serviceDataMask)
                .build())
    }
}
