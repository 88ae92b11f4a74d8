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
import i.a.k_2
import i.a.m_2
import i.a.w.a
import i.a.x.d_2

/**
 * Turns each zone identifier into its own packet monitor. When started, all monitors are attached
 * to a single combined packet stream.
 */
class ProximityMonitor(
    private val scanner: ProximityManager,
    private val packetResolver: LocationStreamProcessor,
    private val mapperFactory: MonitorFactory<String, IbeaconPacket>,
    private var scanPowerMode: f_2,
) : ZoneMonitor {
    /**
     * Items are only ever added here, so each start call attaches every monitor added so far.
     */
    private val zoneMonitors = mutableListOf<PacketMonitor<IbeaconPacket>>()

    override fun addZone(zone: ZoneDefinition<String>): ZoneMonitor {
        addZones(zone)
        return this
    }

    /**
     * Creates one monitor per identifier, and they all share the zone's formulas and actions. A
     * zone with no identifiers adds nothing.
     */
    fun addZones(zone: ZoneDefinition<String>): ProximityMonitor {
        val mappers = zone.identifiers.map { deviceId ->
            mapperFactory.create(
                id = deviceId,
                triggerFormula = zone.thresholdFormula,
                enterFormula = zone.onEnterAction,
                exitFormula = zone.onExitAction,
                errorFunction = zone.onErrorAction,
            )
        }
        zoneMonitors.addAll(mappers)
        return this
    }

    override fun start(): ZoneMonitor.Subscription {
        // Shared so that every zone monitor reuses the same running scans
        val packets = attachEnterLifecycle(startResolvedScan()).P()
        val subscription = buildMonitorHandle(packets)
        return subscription
    }

    /**
     * Both selectors switch on the same scanPowerMode, so the two scans always run in the same
     * power mode.
     */
    private fun selectEnterByPowerMode(builder: ProximityManager.IbeaconBuilder): ProximityManager.ScanBuilder<IbeaconPacket> {
        return when (scanPowerMode) {
            f_2.BALANCED -> builder.balanced()
            f_2.LOW_LATENCY -> builder.lowLatency()
            f_2.LOW_POWER -> builder.lowPower()
        }
    }

    private fun selectExitByPowerMode(builder: ProximityManager.TelemetryBuilder): ProximityManager.ScanBuilder<TelemetryPacket> {
        return when (scanPowerMode) {
            f_2.BALANCED -> builder.balanced()
            f_2.LOW_LATENCY -> builder.lowLatency()
            f_2.LOW_POWER -> builder.lowPower()
        }
    }

    /**
     * Errors are passed on only while emitter.h() is false. The callback registered through j
     * stops the scan.
     */
    private fun attachEnterLifecycle(packets: k_2<IbeaconPacket>): k_2<IbeaconPacket> =
        packets.I(k_2.h(m_2 { emitter ->
            val enterScan = selectEnterByPowerMode(scanner.ibeaconBuilder)
                .onPacket { emitter.e(it) }
                .onError { error ->
                    if (!emitter.h()) emitter.a(error)
                }
                .start()
            emitter.j(d_2 { enterScan.stop() })
        }))

    /**
     * Follows the same pattern as the enter scan: forward packets, forward errors only while h()
     * is false, and register stop through j.
     */
    private fun startSecureScan(): k_2<TelemetryPacket> =
        k_2.h(m_2 { emitter ->
            val exitScan = selectExitByPowerMode(scanner.packetScanner)
                .onPacket { emitter.e(it) }
                .onError { error ->
                    if (!emitter.h()) emitter.a(error)
                }
                .start()
            emitter.j(d_2 { exitScan.stop() })
        })

    /**
     * Telemetry packets go through packetResolver, which returns IbeaconPacket values, so both
     * scans end up with one packet type.
     */
    private fun startResolvedScan(): k_2<IbeaconPacket> {
        val packets = startSecureScan()
        return packetResolver.streamLocations(packets)
    }

    /**
     * Each monitor's result goes into one composite, so the returned Subscription holds all of
     * them together.
     */
    private fun buildMonitorHandle(packets: k_2<IbeaconPacket>): ZoneMonitor.Subscription {
        val composite = a()
        zoneMonitors.forEach { mapper ->
            composite.c(mapper.monitor(packets))
        }
        return ZoneMonitor.Subscription(composite)
    }
}
