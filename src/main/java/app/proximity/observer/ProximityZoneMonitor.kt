package app.proximity.observer

import app.logging.AppLoggerFactory
import app.sdk.proximity.core.observer.filter.ZoneBeaconFilter
import proximity.attachments.sync.AttachmentSource as ProximityRepository
import app.proximity.zones.ZoneDefinition
import app.proximity.zones.ZoneMonitor
import com.estimote.proximity_sdk.api.ProximityZone
import com.estimote.proximity_sdk.api.e_2
import com.estimote.proximity_sdk.internals.exception.NoContextForGivenZonesException
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import proximity.event.EventRecorder

/**
 * Generally, in order to monitor changes in Proximity Zone, we need to perform several passes:
 * 1) Get tag names from [ProximityZone],
 * 2) Get list of beacons for each tag from [proximityRepository],
 * 3) Build [ZoneDefinition]s with the beacon lists,
 * 4) Use beacon list provided in [ZoneDefinition] to monitor changes in Proximity Zone events.
 *
 * This class codifies this procedure.
 */
class ProximityZoneMonitor constructor(
    private val monitor: ZoneMonitor,
    private val proximityRepository: ProximityRepository,
    private val proximityAnalyticsReporter: EventRecorder,
    private val onErrorAction: (Throwable) -> Unit
) {
    private val logger = AppLoggerFactory.getLogger(ProximityZoneMonitor::class.java)

    /**
     * Nothing runs until the result is subscribed; each subscription repeats the sync, the tag
     * fetches, the zone registration and start() on the same monitor.
     */
    fun observeZones(proximityZones: List<ProximityZone>): Observable<ZoneMonitor.Subscription> {
        // Fetch beacons for zones.
        val fetchDevices = fetchBeaconsForZones(
            proximityRepository.syncAttachments(),
            proximityZones
        )
        // Throw error for empty list of beacons.
        val failIfEmpty = failIfNoBeacons(fetchDevices)
        // Group beacons by zone.
        val groupByZone = groupBeaconsByZone(failIfEmpty, proximityZones, onErrorAction)
        // Report monitored identifiers.
        val reportTags = reportMonitoredTags(groupByZone)
        // Monitor zones using beacons.
        val monitorZones = attachMonitoringRules(reportTags)
            .map(StartMapper)
        // Wrap the subscription in an Observable that stops monitoring when disposed.
        return toMonitoringObservable(monitorZones)
    }

    private fun fetchBeaconsForZones(
        sync: Completable,
        zones: List<ProximityZone>
    ): Single<List<e_2>> {
        // Tag fetches start only after the sync completes; a failed sync keeps the stored
        // attachments. Merged
        // lists arrive in completion order, not zone order. The empty seed means reduce always
        // emits, even with no zones.
        val merged = sync.andThen(Single.merge(zones.map { proximityRepository.getAttachmentsForTag(it.tag) })
            .reduce(emptyList(), ListMerger))
        return merged
    }

    /**
     * Plain concatenation: duplicate attachments from overlapping tags are kept.
     */
    private object ListMerger : BiFunction<List<e_2>, List<e_2>, List<e_2>> {
        override fun apply(t1: List<e_2>, t2: List<e_2>): List<e_2> {
            return t1 + t2
        }
    }

    private fun failIfNoBeacons(
        attachments: Single<List<e_2>>
    ): Single<List<e_2>> {
        // Throwing here turns the success into an error, so no zones are added and the monitor is
        // never started.
        return attachments.doOnSuccess {
            if (it.isEmpty()) {
                logger.warn(ERROR_MESSAGE)
                throw NoContextForGivenZonesException(ERROR_MESSAGE)
            }
        }
    }

    private fun groupBeaconsByZone(
        attachments: Single<List<e_2>>,
        zones: List<ProximityZone>,
        onErrorAction: (Throwable) -> Unit
    ): Single<List<ZoneDefinition<String>>> {
        // Only a fully empty list fails earlier. A zone whose tag matched nothing still gets a
        // tracker with an empty beacon list.
        return attachments.map { beaconList ->
            zones.map {
                ProximityZoneTracker(
                    zone = it,
                    zoneContextList = beaconList.filter { attachment -> attachment.tag == it.tag },
                    stateChangeDetector = ZoneBeaconFilter { attachment -> attachment.tag == it.tag },
                    onError = onErrorAction,
                    analyticsReporter = proximityAnalyticsReporter
                )
            }
        }
    }

    private fun reportMonitoredTags(
        rules: Single<List<ZoneDefinition<String>>>
    ): Single<List<ZoneDefinition<String>>> {
        // Report up to 20 device identifiers of each zone.
        return rules.map {
            // At most 20 identifiers per zone are reported. The list passes through unchanged.
            it.forEach { zone ->
                zone.identifiers.take(20).forEach { id ->
                    proximityAnalyticsReporter.onUnknown(id)
                }
            }
            it
        }
    }

    private fun attachMonitoringRules(
        rules: Single<List<ZoneDefinition<String>>>
    ): Single<ZoneMonitor> {
        // Zones are added to the shared monitor as a side effect, before StartMapper calls
        // start().
        return rules.map {
            it.forEach { rule -> monitor.addZone(rule) }
            monitor
        }
    }

    private object StartMapper : Function<ZoneMonitor, ZoneMonitor.Subscription> {
        override fun apply(it: ZoneMonitor): ZoneMonitor.Subscription {
            return it.start()
        }
    }

    private fun toMonitoringObservable(
        started: Single<ZoneMonitor.Subscription>
    ): Observable<ZoneMonitor.Subscription> {
        return started.flatMapObservable(MonitorMapper)
    }

    /**
     * The created Observable never emits or completes. Its only job is to dispose the subscription
     * when the downstream is disposed.
     */
    private object MonitorMapper : Function<ZoneMonitor.Subscription, Observable<ZoneMonitor.Subscription>> {
        override fun apply(subscription: ZoneMonitor.Subscription): Observable<ZoneMonitor.Subscription> {
            // Stop the subscription once the observer is disposed.
            return Observable.create { it.setCancellable { subscription.dispose() } }
        }
    }

    companion object {
        private const val ERROR_MESSAGE = "No beacons for given tag values. Make sure you've entered tag names correctly, your app has network connection available (at least once), and tags are correctly assigned to your beacons in Estimote Cloud."
    }
}
