/*
 * Combines nineteen packet-type scanners into one ScanResultSources by passing them all to a
 * single packet scanner constructor. The parameter names do not describe their types; for example,
 * the iBeacon-named parameter is an AntennaBiasPipeline. Callers should therefore go by the types
 * when wiring arguments. The class holds no state.
 */
package app.bluetooth.inject

import estimote.packet.EstimotePacketScanner
import estimote.packet.ScanResultSources
import app.scan.pipeline2.AntennaBiasPipeline
import app.scan.pipeline2.AntennaCorrectedRssiScanner
import app.scan.pipeline2.AntennaCorrectedScanner
import app.scan.pipeline2.BeaconPipeline
import app.scan.pipeline2.ConnectivityPacketScanner
import app.scan.pipeline2.ConnectivityScanner
import app.scan.pipeline2.EddystoneScanner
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

/**
 * Each call builds a new scanner from the parts it is given.
 */
class UseCaseFactory {

    /**
     * Arguments are positional and follow the constructor's order, not the parameter list. The
     * IBeaconScanner, declared eighteenth, goes sixth, right after the ConnectivityPacketScanner.
     * The ParsedRssiScanner through TelemetryScanner each move one place later, and the
     * ConnectivityScanner stays last.
     */
    fun createScanUseCase(
        iBeaconScanUseCase: AntennaBiasPipeline,
        eddystoneUidScanUseCase: RssiScanner,
        estimoteLocationScanUseCase: AntennaCorrectedScanner,
        estimoteMeshScanUseCase: EddystoneScanner,
        estimoteConnectivityScanUseCase: ConnectivityPacketScanner,
        estimoteNearableScanUseCase: ParsedRssiScanner,
        estimoteUwbScanUseCase: TelemetryPipeline,
        estimoteMirrorScanUseCase: AntennaCorrectedRssiScanner,
        estimoteTelemetryAV0ScanUseCase: UrlFramePipeline,
        estimoteTelemetryAV1ScanUseCase: UidFramePipeline,
        estimoteTelemetryAV2ScanUseCase: TlmFramePipeline,
        estimoteTelemetryBV0ScanUseCase: SensorFramePipeline,
        estimoteTelemetryBV1ScanUseCase: ProximityPipeline,
        estimoteTelemetryBV2ScanUseCase: IBeaconPipeline,
        estimoteTelemetryFullScanUseCase: ScanFrameMerger,
        estimoteSecureScanUseCase: BeaconPipeline,
        estimoteRescueScanUseCase: TelemetryScanner,
        estimoteConnectivityIBeaconScanUseCase: IBeaconScanner,
        estimoteRemoteLocationScanUseCase: ConnectivityScanner
    ): ScanResultSources = EstimotePacketScanner(
        iBeaconScanUseCase,
        eddystoneUidScanUseCase,
        estimoteLocationScanUseCase,
        estimoteMeshScanUseCase,
        estimoteConnectivityScanUseCase,
        estimoteConnectivityIBeaconScanUseCase,
        estimoteNearableScanUseCase,
        estimoteUwbScanUseCase,
        estimoteMirrorScanUseCase,
        estimoteTelemetryAV0ScanUseCase,
        estimoteTelemetryAV1ScanUseCase,
        estimoteTelemetryAV2ScanUseCase,
        estimoteTelemetryBV0ScanUseCase,
        estimoteTelemetryBV1ScanUseCase,
        estimoteTelemetryBV2ScanUseCase,
        estimoteTelemetryFullScanUseCase,
        estimoteSecureScanUseCase,
        estimoteRescueScanUseCase,
        estimoteRemoteLocationScanUseCase
    )
}
