/*
 * Builds the platform scan filters for ImmutableScanSettings: one manufacturer-data filter and
 * three service-UUID filters, each from a fresh builder. The settings argument is never read, so
 * every call yields the same four filters.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.os.Build
import app.scan.settings.ImmutableScanSettings

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class ConnectivityFilterMapper(
    private val filterBuilderFactory: ScanFilterBuilderFactory,
    private val servicesUuidConfig: ServiceUuids
) : ScanFilterMapper.FilterMapper<ImmutableScanSettings> {

  // Bluetooth company identifier 0x004C
  private val manufacturerId = 0x004C
  // iBeacon type and length bytes at the start of the manufacturer data
  private val manufacturerDataPrefix = byteArrayOf(0x02, 0x15)

  /**
   * The platform treats a filter list as alternatives, so an advertisement matching any one of
   * these is reported. The manufacturer filter matches data that begins with the two prefix bytes.
   */
  override fun toFilters(settings: ImmutableScanSettings) = listOf(
      filterBuilderFactory.newBuilder()
          .setManufacturerData(manufacturerId, manufacturerDataPrefix)
          .build(),
      filterBuilderFactory.newBuilder()
          .setServiceUuid(servicesUuidConfig.vendorServiceUuid)
          .build(),
      filterBuilderFactory.newBuilder()
          .setServiceUuid(servicesUuidConfig.deviceInfoServiceUuid)
          .build(),
      filterBuilderFactory.newBuilder()
          .setServiceUuid(servicesUuidConfig.eddystoneServiceUuid)
          .build()
  )
}
