/*
 * Turns BLE scan results into secure packets with a smoothed rssi: scanSmoothed chains scan,
 * recognizer check, parse and smoothRssi, and the smoother is picked by beacon address.
 */
package app.scan.pipeline2

import android.annotation.TargetApi
import estimote.packet.EstimoteSecurePacket
import app.scan.settings.FirstMatchScanSettings
import g.b.h.d.tracking.RssiFilter
import io.reactivex.Observable

class BeaconPipeline(
  private val estimoteScanner: BeaconScanner,
  private val recognizer: PacketRecognizer,
  private val parser: PacketParser<EstimoteSecurePacket>,
  private val rssiSmootherCache: RssiSmootherCache<String, RssiFilter>
) {
  // The filter takes the timestamp in seconds; the packet carries nanoseconds.
  private fun smoothRssi(packet: EstimoteSecurePacket): EstimoteSecurePacket {
    // The copy's rssi is the output of the filter the cache returns for this address, fed txPower
    // and time; 2_500_000_000 ns becomes 2.5, and toInt drops any fraction of the result.
    return packet.copy(
        rssi = rssiSmootherCache.get(packet.beaconAddress.address).filter(packet.txPower,
            (packet.timestamp / 1e9)).toInt())
  }

  /**
   * TargetApi only tells lint this targets API 21; it adds no runtime check.
   */
  @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
  fun scanSmoothed(scanSettings: FirstMatchScanSettings): Observable<EstimoteSecurePacket> {
    // The recognizer check comes before parse, so the parser only sees results it accepted.
    return estimoteScanner.scan(scanSettings)
        .filter { recognizer.matches(it) }
        .map { parser.parse(it) }
        .map { smoothRssi(it) }
  }
}
