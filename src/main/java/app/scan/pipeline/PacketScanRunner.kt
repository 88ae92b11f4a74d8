package app.scan.pipeline

import estimote.packet.ScanResultSources
import i.a.k_2
import i.a.w.b
import java.util.concurrent.TimeUnit

/**
 * Builds a scan from a fresh provider on each start, runs it with the given settings, and hands
 * packets and errors to the callbacks.
 */
class PacketScanRunner<SETTINGS_TYPE, PACKET_TYPE>(
    private val packetProviderLoader: () -> k_2<ScanResultSources>,
    private val scanStarter: (ScanResultSources, SETTINGS_TYPE) -> k_2<out PACKET_TYPE>
) {
    /**
     * A timeout of zero skips Z and returns the stream untouched.
     */
    private fun applyTimeout(
        observable: k_2<PACKET_TYPE>,
        timeout: Long,
        timeUnit: TimeUnit
    ) =
        if (timeout != 0L) {
            observable.Z(timeout, timeUnit)
        } else {
            observable
        }

    private fun wrapSubscription(subscription: b) = ScanStopper(subscription)

    private fun subscribe(
        observable: k_2<PACKET_TYPE>,
        onPacketFound: (PACKET_TYPE) -> Unit,
        onErrorOccurred: (Throwable) -> Unit
    ) = observable.T({
        onPacketFound(it)
    }, {
        onErrorOccurred(it)
    })

    private fun scanWithSettings(
        packets: k_2<ScanResultSources>,
        settings: SETTINGS_TYPE
    ): k_2<PACKET_TYPE> {
        return packets.v { packets ->
            scanStarter(packets, settings)
        }
    }

    private fun loadPacketProvider() = packetProviderLoader()

    fun startScan(
        timeout: Long,
        timeUnit: TimeUnit,
        settings: SETTINGS_TYPE,
        onPacketFound: (PACKET_TYPE) -> Unit,
        onErrorOccurred: (Throwable) -> Unit
    ): ScanStopper {
        // The order is fixed: load the provider, start scanning with the settings, bound by the
        // timeout, then subscribe last.
        val packetProvider = loadPacketProvider()
        val scannedPackets = scanWithSettings(packetProvider, settings)
        val boundedPackets = applyTimeout(scannedPackets, timeout, timeUnit)
        val subscription = subscribe(boundedPackets, onPacketFound, onErrorOccurred)
        return wrapSubscription(subscription)
    }
}
