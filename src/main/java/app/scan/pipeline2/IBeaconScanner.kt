/*
 * Filters raw scan results through the recognizer, parses the matches into
 * EstimoteConnectivityPacket values and replaces each packet's rssi with a smoothed value. An
 * exception thrown by the recognizer or parser reaches subscribers as onError and ends the stream.
 */
package app.scan.pipeline2

import android.annotation.TargetApi
import android.os.Build
import estimote.packet.EstimoteConnectivityPacket
import g.b.h.d.tracking.RssiFilter
import app.scan.settings.ImmutableScanSettings
import io.reactivex.Observable

class IBeaconScanner(
        private val estimoteScanner: BeaconScanner,
        private val iBeaconRecognizer: PacketRecognizer,
        private val parser: PacketParser<EstimoteConnectivityPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>) {
    /**
     * This cast is unchecked. Because of erasure it only checks the RssiSmootherCache class, which
     * the argument always has.
     */
    private val rssiSmootherCache = rssiSmootherCache as RssiSmootherCache<String, RssiFilter>

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun scan(scanSettings: ImmutableScanSettings): Observable<EstimoteConnectivityPacket> {
        return estimoteScanner
                .scan(scanSettings)
                .filter { iBeaconRecognizer.matches(it) }
                .map { parser.parse(it) }
                .map { smoothRssi(it) }
    }

    // Timestamp is divided down to seconds for the smoothing filter
    private fun smoothRssi(packet: EstimoteConnectivityPacket): EstimoteConnectivityPacket {
        with(packet) {
            // Uses a floating-point division, so a timestamp of 3_200_000_000 becomes 3.2. Only
            // the truncated Int of the filter output is kept.
            return copy(rssi = rssiSmootherCache
                    .get(beaconAddress.address)
                    .filter(txPower, timestamp / (1000 * 1000 * 1000.0)).toInt())
        }
    }
}
