/*
 * Turns BLE scan results into telemetry A packets with a smoothed rssi: scanSmoothed chains scan,
 * recognizer check, parse and smoothRssi, with one smoother looked up per serial.
 */
package app.scan.pipeline2

import android.annotation.TargetApi
import estimote.packet.EstimoteTelemetryFrameAPacket
import app.scan.settings.AllMatchScanSettings
import g.b.h.d.tracking.RssiFilter
import io.reactivex.Observable

class UidFramePipeline(
  private val estimoteScanner: BeaconScanner,
  private val recognizer: PacketRecognizer,
  private val parser: PacketParser<EstimoteTelemetryFrameAPacket>,
  private val rssiSmootherCache: RssiSmootherCache<String, RssiFilter>
) {
  // The filter takes the timestamp in seconds; the packet carries nanoseconds.
  private fun smoothRssi(packet: EstimoteTelemetryFrameAPacket): EstimoteTelemetryFrameAPacket {
    // The copy's rssi is the filter output for this serial, fed txPower and time; 7_500_000_000 ns
    // becomes 7.5, and toInt drops any fraction of the result.
    return packet.copy(
        rssi = rssiSmootherCache.get(packet.serial).filter(packet.txPower,
            (packet.timestamp / 1e9)).toInt())
  }

  /**
   * TargetApi only informs lint of API 21; AllMatchScanSettings is accepted by scan, so it must be
   * a ScanSettings2.
   */
  @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
  fun scanSmoothed(scanSettings: AllMatchScanSettings): Observable<EstimoteTelemetryFrameAPacket> {
    // Unrecognized results are dropped before parse, so the parser never sees them.
    return estimoteScanner.scan(scanSettings)
        .filter { recognizer.matches(it) }
        .map { parser.parse(it) }
        .map { smoothRssi(it) }
  }
}
