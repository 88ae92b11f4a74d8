/*
 * Location builder whose settings are AllMatchScanSettings carrying the chosen power mode. The
 * callback mode is fixed at ALL_MATCH, since nothing here lets a caller change it.
 */
package app.scan.launcher

import app.bluetooth.scan.ProximityManager
import app.bluetooth.scan.ProximityPacket
import app.scan.pipeline.PacketScanRunner
import app.scan.settings.AllMatchScanSettings
import app.scan.settings.ScanSettings2

class AlternateScanLauncher(useCase: PacketScanRunner<in AllMatchScanSettings, out ProximityPacket>) :
        ScanLauncher<AllMatchScanSettings, ProximityPacket, AlternateScanLauncher>(useCase),
        ProximityManager.LocationBuilder
{

    override val settingsFactory: (AlternateScanLauncher) -> AllMatchScanSettings =
            { AllMatchScanSettings(it.powerMode, ScanSettings2.CallbackMode.ALL_MATCH) }
}
