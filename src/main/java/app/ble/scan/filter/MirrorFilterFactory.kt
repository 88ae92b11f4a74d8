/*
 * Builds one filter on the vendor service's data that passes when the low nibble of the first data
 * byte is 6.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.BalancedScanSettings

@TargetApi(21)
class MirrorFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        private val servicesUuidConfig: ServiceUuids) :
        ScanFilterMapper.FilterMapper<BalancedScanSettings> {

    private val serviceDataPrefix = byteArrayOf(0x06.toByte())

    /**
     * Mask bits set to 1 must match the prefix, so 0x16 and 0x96 pass while 0x07 fails.
     */
    private val serviceDataMask = byteArrayOf(0x0F.toByte())

    override fun toFilters(settings: BalancedScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceData(servicesUuidConfig.vendorServiceUuid, serviceDataPrefix, serviceDataMask)
                .build())
    }
}
