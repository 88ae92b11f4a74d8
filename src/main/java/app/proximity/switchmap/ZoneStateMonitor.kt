package app.proximity.switchmap

import app.bluetooth.scan.IbeaconPacket
import app.proximity.zone.DistanceRange
import app.proximity.zone.ZonePosition
import app.proximity.zone.ZoneStateTracker
import app.proximity.zone.ZoneTransition
import app.proximity.zones.PacketMonitor
import app.proximity.zones.distance.FsplDistanceCalculator
import com.estimote.proximity_sdk.internals.exception.UnableToDetectMonitoringStateException
import i.a.k_2
import i.a.w.b
import java.util.concurrent.TimeUnit
import kotlin.t.d.h_2

/**
 * Turns the packets for one identifier into enter and exit callbacks. stateChangeObserver keeps
 * the zone state between packets and is used again in checkMonitoringStopped.
 */
class ZoneStateMonitor(
    private val identifier: String,
    private val onEnterAction: (String) -> Unit,
    private val onExitAction: (String) -> Unit,
    private val onErrorAction: (Throwable) -> Unit,
    private val fsplDistanceCalculator: FsplDistanceCalculator,
    private val stateObserver: DistanceRange,
    private val stateChangeObserver: ZoneStateTracker,
    private val exitTimeout: Long,
    private val exitTimeoutUnit: TimeUnit
) : PacketMonitor<IbeaconPacket> {

    override fun monitor(scan: k_2<IbeaconPacket>): b =
        scan
            .filterMatchingPackets()
            .calculateDistances()
            .toNewStateEvents()
            .toScanEvents()
            .toStateChanges()
            .subscribeOnIo()
            .observeOnMainThread()
            .checkMonitoringStopped()
            .subscribeStateChanges()

    private fun k_2<IbeaconPacket>.filterMatchingPackets(): k_2<IbeaconPacket> {
        // The comparison ignores case, so upper-case and lower-case UUID strings select the same
        // beacon.
        return this.t { packet ->
            packet.uuid.compareTo(identifier, true) == 0
        }
    }

    private fun k_2<IbeaconPacket>.calculateDistances(): k_2<Double> = this
        .G { packet -> fsplDistanceCalculator.calculateDistance(packet.rssi, packet.txPower) }

    // Each distance becomes a scan event; the exit timeout stream yields idle events
    private fun k_2<Double>.toNewStateEvents(): k_2<Event> = this
        .P().let { publishedDistanceScan ->
            publishedDistanceScan
                .G<Event> { distance: Double ->
                    Event.ScanEvent(
                        distance
                    )
                }
                .I(
                    publishedDistanceScan
                        .i(exitTimeout, exitTimeoutUnit)
                        .G<Event> { Event.IdleEvent() }
                        .L(k_2.q())
                )
        }

    /**
     * An IdleEvent is classified with a fixed value in place of a measured distance.
     */
    private fun k_2<Event>.toScanEvents(): k_2<ZonePosition> = this
        .G { event ->
            when (event) {
                is Event.ScanEvent -> stateObserver.classify(event.distance)
                is Event.IdleEvent -> stateObserver.classify(h_2.a.a())
            }
        }

    /**
     * The same tracker is advanced again in checkMonitoringStopped, so both steps act on one
     * shared state.
     */
    private fun k_2<ZonePosition>.toStateChanges(): k_2<ZoneTransition> =
        this.G { stateChangeObserver.advance(it) }

    private fun <T> k_2<T>.subscribeOnIo(): k_2<T> = this
        .W(i.a.c0.a.b())

    private fun <T> k_2<T>.observeOnMainThread(): k_2<T> = this
        .J(i.a.v.b.a.a())

    // Reports an error if the stream stops while the zone is still entered
    private fun k_2<ZoneTransition>.checkMonitoringStopped(): k_2<ZoneTransition> = this.l {
        // This is reported through onErrorAction only, so the app gets no exit callback in this
        // case.
        if (stateChangeObserver.advance(ZonePosition.OUTSIDE) == ZoneTransition.EXITED) {
            val exceptionMessage =
                "Monitoring stopped while being inside one of the zones. From now on it is impossible " +
                        "to tell when the user exits the zone. You should handle this case properly in your App logic."
            onErrorAction(
                UnableToDetectMonitoringStateException(
                    identifier,
                    exceptionMessage
                )
            )
        }
    }

    private fun k_2<ZoneTransition>.subscribeStateChanges(): b {
        return this.T(
            { change ->
                when (change) {
                    // Any other transition produces no callback.
                    ZoneTransition.ENTERED -> onEnterAction(identifier)
                    ZoneTransition.EXITED -> onExitAction(identifier)
                    else -> {}
                }
            },
            {
                // Stream errors go to the same onErrorAction as the stopped-while-inside error.
                onErrorAction(it)
            }
        )
    }


    /**
     * Being sealed lets the when in toScanEvents cover both cases without an else.
     */
    private sealed class Event {
        class ScanEvent(val distance: Double): Event() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ScanEvent) return false

                // compareTo is used so that NaN equals NaN and 0.0 differs from -0.0, which keeps
                // equals consistent with Double.hashCode.
                if (distance.compareTo(other.distance) != 0) return false

                return true
            }

            override fun hashCode(): Int {
                return distance.hashCode()
            }

            override fun toString(): String {
                return "ScanEvent(distance=$distance)"
            }

        }

        /**
         * IdleEvent keeps identity equality, so two separate idle events never compare equal.
         */
        class IdleEvent: Event()

    }
}
