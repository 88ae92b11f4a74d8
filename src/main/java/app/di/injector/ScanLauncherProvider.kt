/*
 * Supplies the three proximity scan builders. Each one is backed by a PacketScanRunner that shares
 * the same lazy packet-source loader but calls a different ScanResultSources scan method. The
 * getters have no backing field, so every read returns a new builder with default state.
 */
package app.di.injector

import app.bluetooth.scan.ProximityManager
import app.scan.launcher.AlternateScanLauncher
import app.scan.launcher.ClassicScanLauncher
import app.scan.launcher.FilteredScanLauncher
import app.scan.pipeline.PacketScanRunner
import estimote.packet.ScanResultSources
import io.reactivex.Observable

internal class ScanLauncherProvider(private val packetProviderLoader: () -> Observable<ScanResultSources>) :
        ProximityManager
{

    // Routes to scanSecure with the FirstMatchScanSettings that the launcher builds at start.
    override val packetScanner: FilteredScanLauncher get()
    {
        return FilteredScanLauncher(
                PacketScanRunner(packetProviderLoader,
                              { packetProvider, settings -> packetProvider.scanSecure(settings) }))
    }

    override val ibeaconBuilder: ClassicScanLauncher get()
    {
        return ClassicScanLauncher(
                PacketScanRunner(packetProviderLoader,
                              { packetProvider, settings -> packetProvider.scanLocation(settings) }))
    }

    // Routes to scanTelemetry with the launcher's AllMatchScanSettings.
    override val locationBuilder: AlternateScanLauncher get()
    {
        return AlternateScanLauncher(
                PacketScanRunner(packetProviderLoader,
                              { packetProvider, settings -> packetProvider.scanTelemetry(settings) }))
    }
}
