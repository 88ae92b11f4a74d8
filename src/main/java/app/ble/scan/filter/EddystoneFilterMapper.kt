/*
 * Maps MutableScanSettings to a single filter on the Eddystone service UUID from ServiceUuids. The
 * settings argument is not read, so the result never varies.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.os.Build
import app.scan.settings.MutableScanSettings

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class EddystoneFilterMapper(
    private val filterBuilderFactory: ScanFilterBuilderFactory,
    private val servicesUuidConfig: ServiceUuids
) : ScanFilterMapper.FilterMapper<MutableScanSettings> {

  override fun toFilters(settings: MutableScanSettings) = listOf(
      filterBuilderFactory.newBuilder()
          .setServiceUuid(servicesUuidConfig.eddystoneServiceUuid)
          .build()
  )
}
