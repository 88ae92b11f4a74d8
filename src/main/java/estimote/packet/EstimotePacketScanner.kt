/*
 * Exposes Estimote scan streams by delegating to injected scanner and pipeline objects, then
 * narrowing each emitted item with an unchecked cast to the packet type the caller expects. Secure
 * and location scans each call one source. Full telemetry is built from three helper streams:
 * frame A and frame B, which each merge three telemetry sources, and connectivity, which merges
 * two; the telemetry merger then combines them. A source that emits an item of another type makes
 * the cast throw ClassCastException.
 */
package estimote.packet

import android.annotation.TargetApi
import android.os.Build
import app.bluetooth.scan.IdentifiedBeacon
import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.TelemetryPacket
import app.bluetooth.scan.ProximityBeaconPacket
import app.bluetooth.scan.LocationBeaconPacket
import app.scan.pipeline2.AntennaBiasPipeline
import app.scan.pipeline2.AntennaCorrectedRssiScanner
import app.scan.pipeline2.AntennaCorrectedScanner
import app.scan.pipeline2.BeaconPipeline
import app.scan.pipeline2.ConnectivityScanner
import app.scan.pipeline2.EddystoneScanner
import app.scan.pipeline2.ConnectivityPacketScanner
import app.scan.pipeline2.IBeaconPipeline
import app.scan.pipeline2.IBeaconScanner
import app.scan.pipeline2.ParsedRssiScanner
import app.scan.pipeline2.ProximityPipeline
import app.scan.pipeline2.RssiScanner
import app.scan.pipeline2.ScanFrameMerger
import app.scan.pipeline2.SensorFramePipeline
import app.scan.pipeline2.TelemetryPipeline
import app.scan.pipeline2.TelemetryScanner
import app.scan.pipeline2.TlmFramePipeline
import app.scan.pipeline2.UidFramePipeline
import app.scan.pipeline2.UrlFramePipeline
import app.scan.settings.AllMatchScanSettings
import app.scan.settings.FirstMatchScanSettings
import app.scan.settings.ImmutableScanSettings
import app.scan.settings.PassiveScanSettings

/**
 * The class holds no state of its own besides these sources, and each method call invokes them
 * again with the settings passed in.
 */
class EstimotePacketScanner(
    iBeaconScanUseCase: AntennaBiasPipeline,
    eddystoneUidScanUseCase: RssiScanner,
    private val estimoteLocationScanUseCase: AntennaCorrectedScanner,
    estimoteMeshScanUseCase: EddystoneScanner,
    private val estimoteConnectivityScanUseCase: ConnectivityPacketScanner,
    private val estimoteConnectivityIBeaconScanUseCase: IBeaconScanner,
    estimoteNearableScanUseCase: ParsedRssiScanner,
    estimoteUwbScanUseCase: TelemetryPipeline,
    estimoteMirrorScanUseCase: AntennaCorrectedRssiScanner,
    private val estimoteTelemetryAV0ScanUseCase: UrlFramePipeline,
    private val estimoteTelemetryAV1ScanUseCase: UidFramePipeline,
    private val estimoteTelemetryAV2ScanUseCase: TlmFramePipeline,
    private val estimoteTelemetryBV0ScanUseCase: SensorFramePipeline,
    private val estimoteTelemetryBV1ScanUseCase: ProximityPipeline,
    private val estimoteTelemetryBV2ScanUseCase: IBeaconPipeline,
    private val estimoteTelemetryFullScanUseCase: ScanFrameMerger,
    private val estimoteSecureScanUseCase: BeaconPipeline,
    estimoteRescueScanUseCase: TelemetryScanner,
    estimoteRemoteLocationScanUseCase: ConnectivityScanner
    ) : ScanResultSources {

    /**
     * TargetApi only silences lint about Lollipop APIs and adds no runtime version check, so
     * callers must run on API 21 or later. Any item that is not a TelemetryPacket throws
     * ClassCastException.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun scanSecure(scanSettings: FirstMatchScanSettings) =
        estimoteSecureScanUseCase.scanSmoothed(scanSettings).map { it as TelemetryPacket }

    /**
     * Passive settings go straight to the location source. Items other than IbeaconPacket fail
     * the cast.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun scanLocation(scanSettings: PassiveScanSettings) =
        estimoteLocationScanUseCase.scan(scanSettings).map { it as IbeaconPacket }

    // Full telemetry combines frame A, frame B and connectivity packets
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun scanTelemetry(scanSettings: AllMatchScanSettings) =
        estimoteTelemetryFullScanUseCase.merge(
            telemetryFrameAResults(scanSettings),
            telemetryFrameBResults(scanSettings),
            connectivityScanResults(ImmutableScanSettings(scanSettings.powerMode, scanSettings.callbackMode)))


    /**
     * Takes immutable settings because scanTelemetry rebuilds them from only the powerMode and
     * callbackMode of its AllMatchScanSettings. The plain connectivity source and the
     * iBeacon-style connectivity source run with identical settings, their items are merged, and
     * each item is cast to IdentifiedBeacon. The method is public without an override, so callers
     * may use it outside scanTelemetry.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun connectivityScanResults(scanSettings: ImmutableScanSettings) =
        estimoteConnectivityScanUseCase.scan(scanSettings)
            .mergeWith(estimoteConnectivityIBeaconScanUseCase.scan(scanSettings))
            .map { it as IdentifiedBeacon }

    /**
     * Frame A asks the three A-variant sources for smoothed results with the same settings and
     * merges them into one stream. Every item must be a ProximityBeaconPacket or the cast throws.
     * TargetApi gives no runtime guard here either, so API 21 is still required.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun telemetryFrameAResults(scanSettings: AllMatchScanSettings) =
        estimoteTelemetryAV0ScanUseCase.scanSmoothed(scanSettings)
            .mergeWith(this.estimoteTelemetryAV1ScanUseCase.scanSmoothed(scanSettings))
            .mergeWith(this.estimoteTelemetryAV2ScanUseCase.scanSmoothed(scanSettings))
            .map { it as ProximityBeaconPacket }


    /**
     * Frame B follows frame A with the three B-variant sources, but it narrows each merged item to
     * LocationBeaconPacket, so a source returning the frame A type would fail the cast.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun telemetryFrameBResults(scanSettings: AllMatchScanSettings) =
        this.estimoteTelemetryBV0ScanUseCase.scanSmoothed(scanSettings)
            .mergeWith(this.estimoteTelemetryBV1ScanUseCase.scanSmoothed(scanSettings))
            .mergeWith(this.estimoteTelemetryBV2ScanUseCase.scanSmoothed(scanSettings))
            .map { it as LocationBeaconPacket }

}
