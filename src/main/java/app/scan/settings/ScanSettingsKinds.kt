/*
 * Concrete scan settings, one class per kind. Each implements accept by calling the matching
 * visitor method with itself, so a ScanSettingsVisitor picks its behaviour by class, not by a
 * flag. Power and callback modes are plain constructor arguments in every class, and the class
 * name fixes neither. For example, a LowLatencyScanSettings built with PowerMode.LOW_POWER reports
 * LOW_POWER, and a FirstMatchScanSettings may carry CallbackMode.ALL_MATCH. Only
 * IBeaconScanSettings adds fields of its own.
 */
package app.scan.settings

import app.scan.settings.ScanSettings2.CallbackMode
import app.scan.settings.ScanSettings2.PowerMode
import java.util.UUID

/** UWB scan. */
class ManufacturerScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    /**
     * The call resolves to visitManufacturerScan at compile time, so the visitor receives this
     * object already typed as ManufacturerScanSettings, with no cast.
     */
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitManufacturerScan(this)
}

/** Connectivity scan. */
class ImmutableScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitImmutableScan(this)
}

/** Eddystone scan. */
class MutableScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitMutableScan(this)
}

/** Location scan. */
class PassiveScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitPassiveScan(this)
}

/** Mesh scan. */
class OpportunisticScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitOpportunisticScan(this)
}

/** Rescue scan. */
class ReportDelayScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitReportDelayScan(this)
}

/** Secure scan. */
class FirstMatchScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    /**
     * Routing goes by class only; the callbackMode stored in the base class plays no part in which
     * visitor method runs.
     */
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitFirstMatchScan(this)
}

/** Telemetry scan. */
class AllMatchScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitAllMatchScan(this)
}

/** iBeacon scan; a null uuid, major or minor matches any. */
class IBeaconScanSettings(
    powerMode: PowerMode,
    callbackMode: CallbackMode,
    val uuid: UUID? = null,
    val major: Short? = null,
    val minor: Short? = null
) : ScanSettings2(powerMode, callbackMode) {
    /**
     * The visitor reads uuid, major and minor through the typed parameter. Each defaults to null
     * when omitted, so IBeaconScanSettings(BALANCED, ALL_MATCH) leaves all three null.
     */
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitIBeaconScan(this)
}

/** LTE beacon scan. */
class LowLatencyScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitLowLatencyScan(this)
}

/** Mirror scan. */
class BalancedScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitBalancedScan(this)
}

/** Nearable scan. */
class FilteredScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitFilteredScan(this)
}

/** Remote location scan. */
class ServiceDataScanSettings(powerMode: PowerMode, callbackMode: CallbackMode) : ScanSettings2(powerMode, callbackMode) {
    /**
     * A new kind needs both a subclass like this and a new method on ScanSettingsVisitor, since
     * accept can only call methods the interface declares.
     */
    override fun <T> accept(visitor: ScanSettingsVisitor<T>): T = visitor.visitServiceDataScan(this)
}
