package app.di.injector

import app.bluetooth.scan.ProximityManager
import app.scan.launcher.AlternateScanLauncher
import app.scan.launcher.ClassicScanLauncher
import app.scan.launcher.FilteredScanLauncher
import app.scan.pipeline.PacketScanner
import estimote.packet.ScanResultSources
import io.reactivex.Observable

/**
 * The loader is passed on, not invoked here. Every getter builds a fresh launcher, so builder
 * state is never shared between calls.
 */
internal class ScanLauncherProvider(private val packetProviderLoader: () -> Observable<ScanResultSources>) :
        ProximityManager
{

    override fun getPacketScanner(): FilteredScanLauncher
    {
        // The three launchers differ only in which ScanResultSources method their lambda calls
        // with the built settings.
        return FilteredScanLauncher(
                PacketScanner(packetProviderLoader,
                              { packetProvider, settings -> packetProvider.scanSecure(settings) }))
    }

    override fun getIbeaconBuilder(): ClassicScanLauncher
    {
        return ClassicScanLauncher(
                PacketScanner(packetProviderLoader,
                              { packetProvider, settings -> packetProvider.scanLocation(settings) }))
    }

    override fun getLocationBuilder(): AlternateScanLauncher
    {
        return AlternateScanLauncher(
                PacketScanner(packetProviderLoader,
                              { packetProvider, settings -> packetProvider.scanTelemetry(settings) }))
    }
}
