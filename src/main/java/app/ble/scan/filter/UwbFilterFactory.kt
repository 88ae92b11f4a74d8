/*
 * Builds one vendor service data filter that passes when the low nibble of the first data byte is
 * 4.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.ManufacturerScanSettings

@TargetApi(21)
class UwbFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        private val servicesUuidConfig: ServiceUuids) :
        ScanFilterMapper.FilterMapper<ManufacturerScanSettings> {

    private val serviceDataPrefix = byteArrayOf(0x04.toByte())

    /**
     * Bits outside the 0x0F mask are ignored, so 0x14 and 0xC4 pass while 0x05 fails.
     */
    private val serviceDataMask = byteArrayOf(0x0F.toByte())

    override fun toFilters(settings: ManufacturerScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setServiceData(servicesUuidConfig.vendorServiceUuid, serviceDataPrefix, serviceDataMask)
                .build())
    }
}
