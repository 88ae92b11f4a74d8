/*
 * Turns raw scan results into EstimoteLocationPacket values with a smoothed RSSI and a
 * bias-adjusted measured power. scan filters the injected scanner's results through the recognizer
 * and then the parser, and smoothAndCorrect rewrites each parsed packet with copy.
 */
package app.scan.pipeline2

import android.annotation.TargetApi
import android.os.Build
import estimote.packet.EstimoteLocationPacket
import app.antenna.calibration.AntennaBiasCorrection
import g.b.h.d.tracking.RssiFilter
import app.scan.settings.PassiveScanSettings
import io.reactivex.Observable

class AntennaCorrectedScanner(
        private val estimoteScanner: BeaconScanner,
        private val recognizer: PacketRecognizer,
        private val parser: PacketParser<EstimoteLocationPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>,
        private val antennaBiasCorrection: AntennaBiasCorrection) {
    /**
     * This is an unchecked cast from the in-projected type. Generics are erased, so it never fails
     * at runtime for any RssiSmootherCache argument.
     */
    private val rssiSmootherCache = rssiSmootherCache as RssiSmootherCache<String, RssiFilter>

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun scan(scanSettings: PassiveScanSettings): Observable<EstimoteLocationPacket> {
        return estimoteScanner.scan(scanSettings)
                .filter { recognizer.matches(it) }
                .map { parser.parse(it) }
                .map { smoothAndCorrect(it) }
    }

    // Smooths the RSSI first, then adds the antenna bias correction
    private fun smoothAndCorrect(packet: EstimoteLocationPacket): EstimoteLocationPacket {
        // The filter is looked up by beacon address and fed txPower and the timestamp. The divisor
        // is a Double, so 2_500_000_000 becomes 2.5, not 2, and toInt truncates the filtered
        // result.
        val rssi = rssiSmootherCache.get(packet.beaconAddress.address)
                .filter(packet.txPower, packet.timestamp / (1000 * 1000 * 1000.0)).toInt()
        return packet.copy(
                measuredPower = packet.minor + antennaBiasCorrection.correction,
                rssi = rssi)
    }
}
