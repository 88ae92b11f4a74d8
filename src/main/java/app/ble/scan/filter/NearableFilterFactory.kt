/*
 * Builds one manufacturer-data filter under id 0x015D whose first data byte must be exactly 0x01.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.FilteredScanSettings

@TargetApi(21)
class NearableFilterFactory(
        private val filterBuilderFactory: ScanFilterBuilderFactory,
        servicesUuidConfig: ServiceUuids) :
        ScanFilterMapper.FilterMapper<FilteredScanSettings> {

    private val manufacturerId: Int = 0x015D

    private val manufacturerData = byteArrayOf(0x01.toByte())

    /**
     * An all-ones mask compares every bit of that byte, so 0x81 or 0x11 fails. Bytes after the
     * first are not checked.
     */
    private val manufacturerDataMask = byteArrayOf(0xFF.toByte())

    override fun toFilters(settings: FilteredScanSettings): List<ScanFilter> {
        return listOf(filterBuilderFactory.newBuilder()
                .setManufacturerData(manufacturerId, manufacturerData,
                        manufacturerDataMask)
                .build())
    }
}
