/*
 * Builds one vendor service data filter that passes when the low nibble of the first data byte is
 * 0xE.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.FirstMatchScanSettings

@TargetApi(21)
class SecureFilterFactory(private val filterBuilderFactory: ScanFilterBuilderFactory,
                          private val servicesUuidConfig: ServiceUuids) :
        ScanFilterMapper.FilterMapper<FirstMatchScanSettings> {

    private val serviceDataPrefix = byteArrayOf(0x0E.toByte())

    /**
     * Only the low four bits are compared, so 0x1E and 0xEE pass while 0x0F fails.
     */
    private val serviceDataMask = byteArrayOf(0x0F.toByte())

    override fun toFilters(settings: FirstMatchScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceData(servicesUuidConfig.vendorServiceUuid, serviceDataPrefix, serviceDataMask)
                .build())
    }
}
