/*
 * Hands three packet streams straight to a TelemetryMerger and returns its combined
 * ProximityPacket stream, adding no logic of its own.
 */
package app.scan.pipeline2

import app.bluetooth.scan.IdentifiedBeacon
import app.bluetooth.scan.LocationBeaconPacket
import app.bluetooth.scan.ProximityBeaconPacket
import app.bluetooth.scan.ProximityPacket
import g.b.h.d.telemetry.TelemetryMerger
import io.reactivex.Observable

class ScanFrameMerger(private val telemetryMerger: TelemetryMerger) {
  /**
   * The out projections accept streams of any subtype of each packet type.
   */
  fun merge(
      scanFrameA: Observable<out ProximityBeaconPacket>,
      scanFrameB: Observable<out LocationBeaconPacket>,
      scanConnectivity: Observable<out IdentifiedBeacon>): Observable<ProximityPacket> {
    return telemetryMerger.merge(scanFrameA, scanFrameB, scanConnectivity)
  }
}
