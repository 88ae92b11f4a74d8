/*
 * Declares three scan sources, each taking its own settings type and returning an Observable of
 * packets. The out projection lets implementations emit any subtype of the declared packet class.
 */
package estimote.packet

import app.scan.settings.AllMatchScanSettings
import app.scan.settings.FirstMatchScanSettings
import app.scan.settings.PassiveScanSettings
import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.ProximityPacket
import app.bluetooth.scan.TelemetryPacket
import io.reactivex.Observable

interface ScanResultSources {
  fun scanSecure(settings: FirstMatchScanSettings): Observable<out TelemetryPacket>

  fun scanLocation(settings: PassiveScanSettings): Observable<out IbeaconPacket>

  fun scanTelemetry(settings: AllMatchScanSettings): Observable<out ProximityPacket>
}
