/*
 * Ibeacon builder that turns its power mode into PassiveScanSettings with a fixed ALL_MATCH
 * callback mode. It runs those settings through the PacketScanRunner it is given.
 */
package app.scan.launcher

import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.ProximityManager
import app.scan.pipeline.PacketScanRunner
import app.scan.settings.PassiveScanSettings
import app.scan.settings.ScanSettings2

class ClassicScanLauncher(useCase: PacketScanRunner<in PassiveScanSettings, out IbeaconPacket>) :
        ScanLauncher<PassiveScanSettings, IbeaconPacket, ClassicScanLauncher>(useCase),
        ProximityManager.IbeaconBuilder
{
    override val settingsFactory: (ClassicScanLauncher) -> PassiveScanSettings =
            { PassiveScanSettings(it.powerMode, ScanSettings2.CallbackMode.ALL_MATCH) }
}
