/*
 * Dispatches scan settings to the filter builder for their type. Each visit method of
 * ScanSettingsVisitor forwards the settings to the one FilterMapper injected for that type and
 * returns its list unchanged. Which filters a settings type yields is therefore decided by whoever
 * builds this object, for example by passing ConnectivityFilterMapper or EddystoneFilterMapper.
 * Calling settings accept this, as BleScanner does, selects the visit method and so the mapper.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import android.os.Build
import app.scan.settings.AllMatchScanSettings
import app.scan.settings.BalancedScanSettings
import app.scan.settings.FilteredScanSettings
import app.scan.settings.FirstMatchScanSettings
import app.scan.settings.IBeaconScanSettings
import app.scan.settings.ImmutableScanSettings
import app.scan.settings.LowLatencyScanSettings
import app.scan.settings.ManufacturerScanSettings
import app.scan.settings.MutableScanSettings
import app.scan.settings.OpportunisticScanSettings
import app.scan.settings.PassiveScanSettings
import app.scan.settings.ReportDelayScanSettings
import app.scan.settings.ServiceDataScanSettings
import app.scan.settings.ScanSettingsVisitor

/**
 * Each constructor parameter has a different type argument, so the compiler rejects a mapper
 * placed in the wrong slot. The exception is a mapper declared for a common supertype, which
 * contravariance lets into any slot.
 */
@TargetApi(Build.VERSION_CODES.N)
class ScanFilterMapper(
    private val toIBeaconFilterTransformer: FilterMapper<IBeaconScanSettings>,
    private val toEddystoneUuidFilterTransformer: FilterMapper<MutableScanSettings>,
    private val toTelemetryFilterTransformer: FilterMapper<AllMatchScanSettings>,
    private val toEstimoteLocationFilterTransformer: FilterMapper<PassiveScanSettings>,
    private val toEstimoteMeshFilterTransformer: FilterMapper<OpportunisticScanSettings>,
    private val toMirrorFilterTransformer: FilterMapper<BalancedScanSettings>,
    private val toUwbFilterTransformer: FilterMapper<ManufacturerScanSettings>,
    private val toNearableFilterTransformer: FilterMapper<FilteredScanSettings>,
    private val toConnectivityFilterTransformer: FilterMapper<ImmutableScanSettings>,
    private val toEstimoteSecureFilterTransformers: FilterMapper<FirstMatchScanSettings>,
    private val toEstimoteRescueFilterTransformer: FilterMapper<ReportDelayScanSettings>,
    private val toLteBeaconFilterTransformer: FilterMapper<LowLatencyScanSettings>,
    private val toRemoteLocationFilterTransformer: FilterMapper<ServiceDataScanSettings>
) : ScanSettingsVisitor<List<ScanFilter>> {

  /**
   * Because SETTINGS_TYPE is declared in, a mapper written for a supertype can be passed where a
   * mapper for a subtype is required. This is sound because mappers only consume settings and
   * never return them.
   */
  interface FilterMapper<in SETTINGS_TYPE> {
    fun toFilters(settings: SETTINGS_TYPE): List<ScanFilter>
  }

  override fun visitMutableScan(estimoteScanResult: MutableScanSettings) =
      toEddystoneUuidFilterTransformer.toFilters(estimoteScanResult)

  override fun visitAllMatchScan(telemetryScanSettings: AllMatchScanSettings) =
      toTelemetryFilterTransformer.toFilters(telemetryScanSettings)

  override fun visitPassiveScan(estimoteLocationScanSettings: PassiveScanSettings) =
      toEstimoteLocationFilterTransformer.toFilters(estimoteLocationScanSettings)

  override fun visitOpportunisticScan(estimoteMeshScanSettings: OpportunisticScanSettings) =
      toEstimoteMeshFilterTransformer.toFilters(estimoteMeshScanSettings)

  override fun visitReportDelayScan(rescueScanSettings: ReportDelayScanSettings) =
      toEstimoteRescueFilterTransformer.toFilters(rescueScanSettings)

  override fun visitFirstMatchScan(secureScanSettings: FirstMatchScanSettings) =
      toEstimoteSecureFilterTransformers.toFilters(secureScanSettings)

  override fun visitIBeaconScan(estimoteScanResult: IBeaconScanSettings) =
      toIBeaconFilterTransformer.toFilters(estimoteScanResult)

  override fun visitLowLatencyScan(lteBeaconScanSettings: LowLatencyScanSettings) =
      toLteBeaconFilterTransformer.toFilters(lteBeaconScanSettings)

  override fun visitBalancedScan(mirrorScanSettings: BalancedScanSettings) =
      toMirrorFilterTransformer.toFilters(mirrorScanSettings)

  override fun visitFilteredScan(nearableScanSettings: FilteredScanSettings) =
      toNearableFilterTransformer.toFilters(nearableScanSettings)

  override fun visitServiceDataScan(remoteLocationScanSettings: ServiceDataScanSettings) =
      toRemoteLocationFilterTransformer.toFilters(remoteLocationScanSettings)

  /**
   * The mapper in this slot, such as ConnectivityFilterMapper, may return several filters. The
   * platform then reports a device that matches any one of them.
   */
  override fun visitImmutableScan(connectivityScanSettings: ImmutableScanSettings) =
      toConnectivityFilterTransformer.toFilters(connectivityScanSettings)

  override fun visitManufacturerScan(uwbScanSettings: ManufacturerScanSettings) =
      toUwbFilterTransformer.toFilters(uwbScanSettings)
}
