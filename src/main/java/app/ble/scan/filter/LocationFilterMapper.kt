/*
 * Maps PassiveScanSettings to one filter on the service data advertised under the vendor service
 * UUID. The settings are not read.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.os.Build
import app.scan.settings.PassiveScanSettings

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class LocationFilterMapper(private val filterBuilderFactory: ScanFilterBuilderFactory,
                                    private val servicesUuidConfig: ServiceUuids) : ScanFilterMapper.FilterMapper<PassiveScanSettings> {

    private val serviceDataPrefix = byteArrayOf(0b00000001)
    /**
     * With this mask only the low four bits of the first service-data byte are compared. A first
     * byte of 0x21 gives 0x21 & 0x0F = 0x01 and matches, while 0x12 gives 0x02 and does not.
     */
    private val serviceDataMask = byteArrayOf(0b00001111)

    override fun toFilters(settings: PassiveScanSettings) = listOf(filterBuilderFactory.newBuilder()
            .setServiceData(servicesUuidConfig.vendorServiceUuid, serviceDataPrefix, serviceDataMask)
            .build())
}
