/*
 * Turns a shared iBeacon packet stream into enter and exit callbacks for one identifier. Matching
 * packets become distances, distances and timeout-driven idle events become zone positions through
 * the DistanceRange, and the ZoneStateTracker turns positions into transitions delivered on the
 * main thread. The tracker holds state between events and is locked on each advance, since the
 * mapping chain and the finally hook can run on different threads.
 */
package app.proximity.switchmap

import app.bluetooth.scan.IbeaconPacket
import app.proximity.zone.DistanceRange
import app.proximity.zone.ZonePosition
import app.proximity.zone.ZoneStateTracker
import app.proximity.zone.ZoneTransition
import app.proximity.zones.PacketMonitor
import app.proximity.zones.distance.FsplDistanceCalculator
import com.estimote.proximity_sdk.internals.exception.UnableToDetectMonitoringStateException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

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

    /**
     * Operator order matters: subscribeOn comes after the mapping so the scan subscription happens
     * on an io thread, and checkMonitoringStopped follows observeOn so its completion and error
     * paths run on the main thread.
     */
    override fun monitor(scan: Observable<IbeaconPacket>): Disposable =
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

    private fun Observable<IbeaconPacket>.filterMatchingPackets(): Observable<IbeaconPacket> {
        // The comparison ignores case, so a lower-case identifier still matches an upper-case
        // uuid.
        return this.filter { packet ->
            packet.uuid.compareTo(identifier, true) == 0
        }
    }

    private fun Observable<IbeaconPacket>.calculateDistances(): Observable<Double> = this
        .map { packet -> fsplDistanceCalculator.calculateDistance(packet.txPower, packet.minor) }

    // Each distance becomes a scan event; the exit timeout stream yields idle events
    private fun Observable<Double>.toNewStateEvents(): Observable<Event> = this
        .share().let { publishedDistanceScan ->
            publishedDistanceScan
                .map<Event> { distance: Double ->
                    Event.ScanEvent(
                        distance
                    )
                }
                .mergeWith(
                    publishedDistanceScan
                        .debounce(exitTimeout, exitTimeoutUnit)
                        .map<Event> { Event.IdleEvent() }
                        .onErrorResumeNext(Observable.empty())
                )
        }

    /**
     * An idle event, emitted once exitTimeout passes with no new distance, is classified as the
     * largest Double, so silence is judged as if the beacon were infinitely far away.
     */
    private fun Observable<Event>.toScanEvents(): Observable<ZonePosition> = this
        .map { event ->
            when (event) {
                is Event.ScanEvent -> stateObserver.classify(event.distance)
                is Event.IdleEvent -> stateObserver.classify(Double.MAX_VALUE)
            }
        }

    /**
     * Advances the tracker once per position; the lock keeps these calls from interleaving with
     * the one in checkMonitoringStopped.
     */
    private fun Observable<ZonePosition>.toStateChanges(): Observable<ZoneTransition> =
        this.map { synchronized(stateChangeObserver) { stateChangeObserver.advance(it) } }

    private fun <T> Observable<T>.subscribeOnIo(): Observable<T> = this
        .subscribeOn(Schedulers.io())

    private fun <T> Observable<T>.observeOnMainThread(): Observable<T> = this
        .observeOn(AndroidSchedulers.mainThread())

    // Reports an error if the stream stops while the zone is still entered
    private fun Observable<ZoneTransition>.checkMonitoringStopped(): Observable<ZoneTransition> = this.doFinally {
        // doFinally runs on completion, error and disposal. Advancing with OUTSIDE moves the
        // tracker out and reports whether that produced EXITED; only then is the error raised, and
        // onExitAction is not called for this exit.
        if (synchronized(stateChangeObserver) { stateChangeObserver.advance(ZonePosition.OUTSIDE) } == ZoneTransition.EXITED) {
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

    private fun Observable<ZoneTransition>.subscribeStateChanges(): Disposable {
        // Transitions other than ENTERED and EXITED are dropped; a stream error goes to
        // onErrorAction, and doFinally still runs afterwards.
        return this.subscribe(
            { change ->
                when (change) {
                    ZoneTransition.ENTERED -> onEnterAction(identifier)
                    ZoneTransition.EXITED -> onExitAction(identifier)
                    else -> {}
                }
            },
            {
                onErrorAction(it)
            }
        )
    }


    /**
     * IdleEvent carries no data and keeps identity equality, so no two idle instances are equal.
     */
    private sealed class Event {
        class ScanEvent(val distance: Double): Event() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ScanEvent) return false

                // Double.compareTo treats NaN as equal to itself and -0.0 as less than 0.0, unlike
                // ==; hashCode from Double agrees with both cases.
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

        class IdleEvent: Event()

    }
}
