/*
 * Telemetry builder whose settings are FirstMatchScanSettings, built from its power mode plus a
 * fixed ALL_MATCH callback mode. The power mode is read when start runs.
 */
package app.scan.launcher

import app.bluetooth.scan.ProximityManager
import app.bluetooth.scan.TelemetryPacket
import app.scan.pipeline.PacketScanRunner
import app.scan.settings.FirstMatchScanSettings
import app.scan.settings.ScanSettings2

class FilteredScanLauncher(useCase: PacketScanRunner<in FirstMatchScanSettings, out TelemetryPacket>) :
        ScanLauncher<FirstMatchScanSettings, TelemetryPacket, FilteredScanLauncher>(useCase),
        ProximityManager.TelemetryBuilder
{
    override val settingsFactory: (FilteredScanLauncher) -> FirstMatchScanSettings =
            { FirstMatchScanSettings(it.powerMode, ScanSettings2.CallbackMode.ALL_MATCH) }
}
