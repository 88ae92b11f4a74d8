/*
 * Ibeacon builder for pending-intent scans. At start it packs both the chosen power mode and the
 * chosen match mode into PassiveScanSettings.
 */
package app.scan.launcher

import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.PacketScanner
import app.scan.pipeline.BleScanner
import app.scan.settings.PassiveScanSettings

class PendingIntentScanLauncher(useCase: BleScanner<in PassiveScanSettings>) :
        PendingIntentLauncher<PassiveScanSettings, IbeaconPacket, PendingIntentScanLauncher>(useCase),
        PacketScanner.IbeaconScannerBuilder
{
    override val settingsFactory: (PendingIntentScanLauncher) -> PassiveScanSettings =
            { PassiveScanSettings(it.powerMode, it.matchMode) }
}
