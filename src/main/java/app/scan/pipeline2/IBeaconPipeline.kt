/*
 * Turns BLE scan results into telemetry B packets with a smoothed rssi: scanSmoothed chains scan,
 * recognizer check, parse and smoothRssi, and the smoother is picked by packet name.
 */
package app.scan.pipeline2

import android.annotation.TargetApi
import estimote.packet.EstimoteTelemetryFrameBPacket
import app.scan.settings.AllMatchScanSettings
import g.b.h.d.tracking.RssiFilter
import io.reactivex.Observable

class IBeaconPipeline(
  private val estimoteScanner: BeaconScanner,
  private val recognizer: PacketRecognizer,
  private val parser: PacketParser<EstimoteTelemetryFrameBPacket>,
  private val rssiSmootherCache: RssiSmootherCache<String, RssiFilter>
) {
  // The filter takes the timestamp in seconds; the packet carries nanoseconds.
  private fun smoothRssi(packet: EstimoteTelemetryFrameBPacket): EstimoteTelemetryFrameBPacket {
    // The copy's rssi is the filter output for this name, fed txPower and time; 1_200_000_000 ns
    // becomes 1.2, and toInt drops any fraction of the result.
    return packet.copy(rssi = rssiSmootherCache.get(packet.name).filter(packet.txPower,
        (packet.timestamp / 1e9)).toInt())
  }

  /**
   * TargetApi only informs lint of API 21; AllMatchScanSettings is accepted by scan, so it must be
   * a ScanSettings2.
   */
  @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
  fun scanSmoothed(
      scanSettings: AllMatchScanSettings): Observable<EstimoteTelemetryFrameBPacket> {
    // Unrecognized results are dropped before parse, so the parser never sees them.
    return estimoteScanner.scan(scanSettings)
        .filter { recognizer.matches(it) }
        .map { parser.parse(it) }
        .map { smoothRssi(it) }
  }
}
