/*
 * Answers every kind of scan settings with an empty filter list: each visit method of
 * ScanSettingsVisitor ignores its argument and returns emptyList. Because it is a
 * ScanSettingsVisitor<List<ScanFilter>>, it fits wherever BleScanner or BleScannerFactory expects
 * a filter visitor. An empty filter list passed to startScan applies no filtering, so all
 * advertisements seen are reported whatever the settings type.
 */
package app.ble.scan.filter

import android.bluetooth.le.ScanFilter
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

internal class EmptyFilterMapper : ScanSettingsVisitor<List<ScanFilter>> {
  /**
   * emptyList returns a shared read-only list, so callers must copy it before adding filters of
   * their own.
   */
  override fun visitMutableScan(eddystoneScanSettings: MutableScanSettings) = emptyList<ScanFilter>()

  override fun visitIBeaconScan(ibeaconScanSettings: IBeaconScanSettings) = emptyList<ScanFilter>()

  override fun visitAllMatchScan(telemetryScanSettings: AllMatchScanSettings) = emptyList<ScanFilter>()

  override fun visitPassiveScan(estimoteLocationScanSettings: PassiveScanSettings) = emptyList<ScanFilter>()

  override fun visitOpportunisticScan(estimoteMeshScanSettings: OpportunisticScanSettings) = emptyList<ScanFilter>()

  override fun visitLowLatencyScan(lteBeaconScanSettings: LowLatencyScanSettings) = emptyList<ScanFilter>()

  override fun visitServiceDataScan(remoteLocationScanSettings: ServiceDataScanSettings) = emptyList<ScanFilter>()

  override fun visitReportDelayScan(rescueScanSettings: ReportDelayScanSettings) = emptyList<ScanFilter>()

  override fun visitBalancedScan(mirrorScanSettings: BalancedScanSettings) = emptyList<ScanFilter>()

  override fun visitFilteredScan(nearableScanSettings: FilteredScanSettings) = emptyList<ScanFilter>()

  override fun visitFirstMatchScan(secureScanSettings: FirstMatchScanSettings) = emptyList<ScanFilter>()

  override fun visitImmutableScan(connectivityScanSettings: ImmutableScanSettings) = emptyList<ScanFilter>()

  /**
   * A new visit method added to ScanSettingsVisitor needs a matching override here, or this class
   * stops compiling.
   */
  override fun visitManufacturerScan(uwbScanSettings: ManufacturerScanSettings) = emptyList<ScanFilter>()
}
