/*
 * Defines the contract for combining proximity, location and identified-beacon streams into one
 * ProximityPacket stream. The out projections accept streams of subtypes.
 */
package g.b.h.d.telemetry

import app.bluetooth.scan.IdentifiedBeacon
import app.bluetooth.scan.LocationBeaconPacket
import app.bluetooth.scan.ProximityBeaconPacket
import app.bluetooth.scan.ProximityPacket
import io.reactivex.Observable

interface TelemetryMerger {
    fun merge(scanA: Observable<out ProximityBeaconPacket>, scanB: Observable<out LocationBeaconPacket>, connectivityScan: Observable<out IdentifiedBeacon>): Observable<ProximityPacket>
}
