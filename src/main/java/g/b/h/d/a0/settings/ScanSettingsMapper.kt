/*
 * Implements the settings visitor so that each of the thirteen scan settings types shown becomes
 * an Android ScanSettings. Every visit reads only the power mode and the callback mode and passes
 * them to one shared builder routine. The two transformer functions are injected, as
 * ScanSettingsFactoryProvider does, so SDK and manufacturer differences stay outside this class.
 * Because every visit delegates the same way, settings of different types with equal modes produce
 * equivalent ScanSettings.
 */
package g.b.h.d.a0.settings

import android.annotation.TargetApi
import android.bluetooth.le.ScanSettings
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
import app.scan.settings.ScanSettings2
import app.scan.settings.ScanSettingsVisitor
import app.scan.settings.ServiceDataScanSettings

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ScanSettingsMapper(
        private val powerModeTransformer: (
            ScanSettings.Builder, ScanSettings2.PowerMode) -> ScanSettings.Builder,
        private val callbackModeTransformer: (
            ScanSettings.Builder, ScanSettings2.CallbackMode) -> ScanSettings.Builder
) : ScanSettingsVisitor<ScanSettings> {

    /**
     * Power mode is applied before callback mode on one fresh builder. apply discards each
     * transformer's return value. This works because Android's builder setters mutate and return
     * the same builder, so a transformer that made a new builder instead would have no effect.
     */
    private fun buildSettings(powerMode: ScanSettings2.PowerMode,
                              callbackMode: ScanSettings2.CallbackMode): ScanSettings =
            ScanSettings.Builder()
                    .apply { powerModeTransformer.invoke(this, powerMode) }
                    .apply { callbackModeTransformer.invoke(this, callbackMode) }
                    .build()

    /**
     * Example: LOW_POWER with FIRST_MATCH, under SamsungPowerModeTransformer and
     * CallbackModeTransformer23, yields SCAN_MODE_LOW_POWER, a report delay of 1 and
     * CALLBACK_TYPE_FIRST_MATCH. Under the default functions it yields a report delay of 0 and the
     * default callback type.
     */
    override fun visitManufacturerScan(uwbScanSettings: ManufacturerScanSettings): ScanSettings =
        buildSettings(uwbScanSettings.powerMode, uwbScanSettings.callbackMode)

    override fun visitImmutableScan(connectivityScanSettings: ImmutableScanSettings): ScanSettings =
            buildSettings(connectivityScanSettings.powerMode, connectivityScanSettings.callbackMode)

    override fun visitMutableScan(eddystoneScanSettings: MutableScanSettings): ScanSettings =
            buildSettings(eddystoneScanSettings.powerMode, eddystoneScanSettings.callbackMode)

    override fun visitPassiveScan(estimoteLocationScanSettings: PassiveScanSettings): ScanSettings =
            buildSettings(estimoteLocationScanSettings.powerMode, estimoteLocationScanSettings.callbackMode)

    override fun visitOpportunisticScan(estimoteMeshScanSettings: OpportunisticScanSettings): ScanSettings =
            buildSettings(estimoteMeshScanSettings.powerMode, estimoteMeshScanSettings.callbackMode)

    /**
     * The visit takes the scan mode and report delay from the settings object only through
     * powerMode. A ReportDelayScanSettings therefore gets whatever delay its power mode maps to,
     * either 0 or 1.
     */
    override fun visitReportDelayScan(rescueScanSettings: ReportDelayScanSettings): ScanSettings =
            buildSettings(rescueScanSettings.powerMode, rescueScanSettings.callbackMode)

    override fun visitFirstMatchScan(secureScanSettings: FirstMatchScanSettings): ScanSettings =
            buildSettings(secureScanSettings.powerMode, secureScanSettings.callbackMode)

    override fun visitAllMatchScan(telemetryScanSettings: AllMatchScanSettings): ScanSettings =
            buildSettings(telemetryScanSettings.powerMode, telemetryScanSettings.callbackMode)

    override fun visitIBeaconScan(ibeaconScanSettings: IBeaconScanSettings): ScanSettings =
            buildSettings(ibeaconScanSettings.powerMode, ibeaconScanSettings.callbackMode)

    override fun visitLowLatencyScan(lteBeaconScanSettings: LowLatencyScanSettings): ScanSettings =
            buildSettings(lteBeaconScanSettings.powerMode, lteBeaconScanSettings.callbackMode)

    override fun visitBalancedScan(mirrorScanSettings: BalancedScanSettings): ScanSettings =
            buildSettings(mirrorScanSettings.powerMode, mirrorScanSettings.callbackMode)

    override fun visitFilteredScan(nearableScanSettings: FilteredScanSettings): ScanSettings =
            buildSettings(nearableScanSettings.powerMode, nearableScanSettings.callbackMode)

    /**
     * As in the other visits, only powerMode and callbackMode reach buildSettings. Any further
     * field on ServiceDataScanSettings has no effect on the result unless it is read here.
     */
    override fun visitServiceDataScan(
        remoteLocationScanSettings: ServiceDataScanSettings
    ): ScanSettings =
            buildSettings(remoteLocationScanSettings.powerMode, remoteLocationScanSettings.callbackMode)
}
