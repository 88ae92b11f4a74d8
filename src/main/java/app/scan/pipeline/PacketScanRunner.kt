/*
 * Runs a scan as an RxJava chain. It loads a ScanResultSources stream, starts a scan on each
 * emitted source with the caller's settings, and can cut the merged packets off after a timeout.
 * It then subscribes the caller's callbacks. The returned ScanStopper disposes that subscription.
 */
package app.scan.pipeline

import estimote.packet.ScanResultSources
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class PacketScanRunner<in SETTINGS_TYPE, out PACKET_TYPE>(
    private val packetProviderLoader: () -> Observable<ScanResultSources>,
    private val scanStarter: (ScanResultSources, SETTINGS_TYPE) -> Observable<out PACKET_TYPE>
) {
    /**
     * A timeout of zero skips take and returns the stream untouched.
     */
    private fun applyTimeout(
        observable: Observable<PACKET_TYPE>,
        timeout: Long,
        timeUnit: TimeUnit
    ) =
        if (timeout != 0L) {
            // take completes the stream once the time is up, without calling onErrorOccurred; for
            // example, a timeout of 10 in SECONDS delivers ten seconds of packets.
            observable.take(timeout, timeUnit)
        } else {
            observable
        }

    private fun wrapSubscription(subscription: Disposable) = ScanStopper(subscription)

    /**
     * No completion callback is passed, so a normal end, such as after a timeout, is not reported
     * to the caller.
     */
    private fun subscribe(
        observable: Observable<PACKET_TYPE>,
        onPacketFound: (PACKET_TYPE) -> Unit,
        onErrorOccurred: (Throwable) -> Unit
    ) = observable.subscribe({
        onPacketFound(it)
    }, {
        onErrorOccurred(it)
    })

    private fun scanWithSettings(
        packets: Observable<ScanResultSources>,
        settings: SETTINGS_TYPE
    ): Observable<PACKET_TYPE> {
        // flatMap merges the packets of all sources, so a second emitted source adds a second scan
        // instead of replacing the first. An error from any of them ends the whole stream.
        return packets.flatMap { packets ->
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
        // The loader is invoked again on each startScan call.
        val packetProvider = loadPacketProvider()
        val scannedPackets = scanWithSettings(packetProvider, settings)
        val boundedPackets = applyTimeout(scannedPackets, timeout, timeUnit)
        val subscription = subscribe(boundedPackets, onPacketFound, onErrorOccurred)
        return wrapSubscription(subscription)
    }
}
