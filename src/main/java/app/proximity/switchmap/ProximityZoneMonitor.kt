/*
 * Collects zone definitions into one packet monitor per identifier, then on start opens a single
 * iBeacon scan, shares it and subscribes every collected monitor to it. Zones must be added before
 * start, because the monitor list is read only when start subscribes. The returned Subscription
 * disposes all monitor subscriptions together, and the scanner is cancelled once the shared stream
 * has no subscribers left.
 */
package app.proximity.switchmap

import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.ProximityManager
import app.proximity.zones.MonitorFactory
import app.proximity.zones.PacketMonitor
import app.proximity.zones.ZoneDefinition
import app.proximity.zones.ZoneMonitor
import com.estimote.proximity_sdk.api.f_2
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class ProximityZoneMonitor(
    private val bluetoothScanner: ProximityManager,
    private val monitoringUseCaseFactory: MonitorFactory<String, IbeaconPacket>,
    private var scanPowerMode: f_2
) : ZoneMonitor {

    private var monitors = mutableListOf<PacketMonitor<IbeaconPacket>>()

    override fun addZone(zone: ZoneDefinition<String>): ZoneMonitor {
        this.addZoneDefinition(zone)
        return this
    }

    fun addZoneDefinition(zone: ZoneDefinition<String>): ProximityZoneMonitor {
        // Each identifier gets its own monitor with the zone's formula and callbacks; a repeated
        // identifier yields a second, independent monitor.
        zone.identifiers.forEach {
            this.monitors.add(
                monitoringUseCaseFactory.create(
                    it,
                    zone.thresholdFormula,
                    zone.onEnterAction,
                    zone.onExitAction,
                    zone.onErrorAction
                )
            )
        }
        return this
    }

    override fun start(): ZoneMonitor.Subscription {
        // share lets every monitor use one scanner; with no monitors nothing subscribes, so
        // scanning never starts and the Subscription wraps an empty composite.
        return this.createScanObservable(bluetoothScanner)
            .share()
            .subscribeMonitors()
    }

    private fun createScanObservable(
        scanner: ProximityManager
    ): Observable<IbeaconPacket> {
        return Observable.create {
            val scannable = selectScanner(scanner.ibeaconBuilder)
                .onPacket { packet ->
                    it.onNext(packet)
                }
                .onError { throwable ->
                    it.onError(throwable)
                }
                .start()

            // Disposing the emitter, which share does once the last monitor unsubscribes, stops
            // this scanner instance.
            it.setCancellable {
                scannable.stop()
            }
        }
    }

    private fun selectScanner(builder: ProximityManager.IbeaconBuilder): ProximityManager.ScanBuilder<IbeaconPacket> {
        return when (scanPowerMode) {
            f_2.LOW_LATENCY -> builder.withRssi()
            f_2.BALANCED -> builder.withDistance()
            f_2.LOW_POWER -> builder.withPacketTag()
        }
    }

    private fun Observable<IbeaconPacket>.subscribeMonitors(): ZoneMonitor.Subscription {
        // Disposing this composite disposes every monitor's subscription at once.
        val compositeDisposable = CompositeDisposable()
        monitors.forEach { monitor ->
            compositeDisposable.add(monitor.monitor(this))
        }
        return ZoneMonitor.Subscription(compositeDisposable)
    }


}
