/*
 * Turns ZoneDefinitions into per-identifier PacketMonitors and feeds them all from one shared
 * packet stream. addZone and addZones build one monitor per identifier through the MonitorFactory
 * and keep them in zoneMonitors. start then subscribes only the monitors present at that moment,
 * so zones must be added first. The stream merges telemetry packets resolved into IbeaconPacket by
 * the LocationStreamProcessor with a direct iBeacon scan. Both scan builders are configured
 * according to scanPowerMode.
 */
package app.proximity.scan

import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.ProximityManager
import app.bluetooth.scan.TelemetryPacket
import proximity.secureframe.location.LocationStreamProcessor
import app.proximity.zones.MonitorFactory
import app.proximity.zones.PacketMonitor
import app.proximity.zones.ZoneDefinition
import app.proximity.zones.ZoneMonitor
import com.estimote.proximity_sdk.api.f_2
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Cancellable

class ProximityMonitor(
    private val scanner: ProximityManager,
    private val packetResolver: LocationStreamProcessor,
    private val mapperFactory: MonitorFactory<String, IbeaconPacket>,
    private var scanPowerMode: f_2,
) : ZoneMonitor {
    /**
     * Entries are only ever added, so each start call subscribes every monitor collected so far to
     * a freshly built stream.
     */
    private val zoneMonitors = mutableListOf<PacketMonitor<IbeaconPacket>>()

    override fun addZone(zone: ZoneDefinition<String>): ZoneMonitor {
        addZones(zone)
        return this
    }

    fun addZones(zone: ZoneDefinition<String>): ProximityMonitor {
        // A zone with three identifiers adds three monitors, all sharing that zone's formula and
        // callbacks.
        val mappers = zone.identifiers.map { deviceId ->
            mapperFactory.create(
                identifier = deviceId,
                thresholdFormula = zone.thresholdFormula,
                onEnterAction = zone.onEnterAction,
                onExitAction = zone.onExitAction,
                onErrorAction = zone.onErrorAction,
            )
        }
        zoneMonitors.addAll(mappers)
        return this
    }

    override fun start(): ZoneMonitor.Subscription {
        // Shared so that every zone monitor reuses the same running scans
        val packets = attachEnterLifecycle(startResolvedScan()).share()
        // share starts both scans on the first monitor subscription and disposes upstream,
        // triggering the scan cancellables, once every monitor subscription is disposed.
        val subscription = buildMonitorHandle(packets)
        return subscription
    }

    private fun selectEnterByPowerMode(builder: ProximityManager.IbeaconBuilder): ProximityManager.ScanBuilder<IbeaconPacket> {
        // selectExitByPowerMode uses the same mode-to-builder mapping. Because the when is a
        // returned expression, it must cover every f_2 value.
        return when (scanPowerMode) {
            f_2.BALANCED -> builder.withDistance()
            f_2.LOW_LATENCY -> builder.withRssi()
            f_2.LOW_POWER -> builder.withPacketTag()
        }
    }

    private fun selectExitByPowerMode(builder: ProximityManager.TelemetryBuilder): ProximityManager.ScanBuilder<TelemetryPacket> {
        return when (scanPowerMode) {
            f_2.BALANCED -> builder.withDistance()
            f_2.LOW_LATENCY -> builder.withRssi()
            f_2.LOW_POWER -> builder.withPacketTag()
        }
    }

    /**
     * Errors are passed on only while emitter.isDisposed is false. The callback set through setCancellable
     * stops the scan.
     */
    private fun attachEnterLifecycle(packets: Observable<IbeaconPacket>): Observable<IbeaconPacket> =
        packets.mergeWith(Observable.create(ObservableOnSubscribe { emitter ->
            val enterScan = selectEnterByPowerMode(scanner.ibeaconBuilder)
                .onPacket { emitter.onNext(it) }
                .onError { error ->
                    if (!emitter.isDisposed) emitter.onError(error)
                }
                .start()
            // Registered after start() returns, so disposing the emitter is what stops this scan.
            emitter.setCancellable(Cancellable { enterScan.stop() })
        }))

    /**
     * Follows the same pattern as the enter scan: forward packets, forward errors only while
     * isDisposed is false, and register stop through setCancellable.
     */
    private fun startSecureScan(): Observable<TelemetryPacket> =
        Observable.create(ObservableOnSubscribe { emitter ->
            val exitScan = selectExitByPowerMode(scanner.packetScanner)
                .onPacket { emitter.onNext(it) }
                .onError { error ->
                    if (!emitter.isDisposed) emitter.onError(error)
                }
                .start()
            emitter.setCancellable(Cancellable { exitScan.stop() })
        })

    /**
     * Observable.create is lazy, so the telemetry scan starts only when the merged stream is
     * subscribed, not when this method runs.
     */
    private fun startResolvedScan(): Observable<IbeaconPacket> {
        val packets = startSecureScan()
        return packetResolver.streamLocations(packets)
    }

    private fun buildMonitorHandle(packets: Observable<IbeaconPacket>): ZoneMonitor.Subscription {
        val composite = CompositeDisposable()
        // With no zones added, the composite stays empty and nothing subscribes, so neither scan
        // ever starts.
        zoneMonitors.forEach { mapper ->
            composite.add(mapper.monitor(packets))
        }
        // Disposing this subscription's composite disposes every monitor subscription at once.
        return ZoneMonitor.Subscription(composite)
    }
}
