/*
 * Declares one method per scan settings class, thirteen in all. None has a default body, so every
 * visitor must handle each kind, and adding a kind breaks each implementation until it does.
 */
package app.scan.settings

/**
 * One visit per kind of scan settings.
 */
interface ScanSettingsVisitor<out T> {
    /**
     * T is declared out, so a visitor returning String also serves where a
     * ScanSettingsVisitor<Any> is expected.
     */
    fun visitManufacturerScan(uwbScanSettings: ManufacturerScanSettings): T
    fun visitImmutableScan(connectivityScanSettings: ImmutableScanSettings): T
    fun visitMutableScan(eddystoneScanSettings: MutableScanSettings): T
    fun visitPassiveScan(estimoteLocationScanSettings: PassiveScanSettings): T
    fun visitOpportunisticScan(estimoteMeshScanSettings: OpportunisticScanSettings): T
    fun visitReportDelayScan(rescueScanSettings: ReportDelayScanSettings): T
    fun visitFirstMatchScan(secureScanSettings: FirstMatchScanSettings): T
    fun visitAllMatchScan(telemetryScanSettings: AllMatchScanSettings): T
    fun visitIBeaconScan(ibeaconScanSettings: IBeaconScanSettings): T
    fun visitLowLatencyScan(lteBeaconScanSettings: LowLatencyScanSettings): T
    fun visitBalancedScan(mirrorScanSettings: BalancedScanSettings): T
    fun visitFilteredScan(nearableScanSettings: FilteredScanSettings): T
    fun visitServiceDataScan(remoteLocationScanSettings: ServiceDataScanSettings): T
}
