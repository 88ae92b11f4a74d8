/*
 * Adapts one ProximityZone into a string-keyed ZoneDefinition. It builds the identifier list and a
 * lookup map from the given e_2 contexts by a(), and a ThresholdFormula from
 * desiredMeanTriggerDistance. When a monitor calls onEnterAction or onExitAction with an
 * identifier, the matching context is looked up and analytics events are recorded. The
 * stateChangeDetector then decides whether a ZoneChange results, and dispatchChange forwards it to
 * the zone's callbacks. Identifiers without a context are ignored.
 */
package app.proximity.observer

import proximity.event.EventRecorder
import app.sdk.proximity.core.observer.filter.ZoneBeaconFilter
import app.sdk.proximity.core.observer.filter.ZoneChange
import app.sdk.proximity.core.observer.filter.ZoneChangeType
import app.proximity.zones.ThresholdFormula
import app.proximity.zones.ZoneDefinition
import app.proximity.switchmap.ThresholdFormulaImpl
import com.estimote.proximity_sdk.api.ProximityZone
import com.estimote.proximity_sdk.api.e_2

class ProximityZoneTracker(
    private val zone: ProximityZone,
    zoneContextList: List<e_2>,
    private val stateChangeDetector: ZoneBeaconFilter<e_2>,
    private val onError: (Throwable) -> Unit,
    private val analyticsReporter: EventRecorder,
) : ZoneDefinition<String> {
    /**
     * associateBy keeps the last context for a repeated a() value, so with two contexts sharing
     * "x" both stay in identifiers but lookups return the second.
     */
    private val contextsByDeviceId: Map<String, e_2> = zoneContextList.associateBy { it.a() }

    /**
     * Keeps zoneContextList order, and duplicates are included.
     */
    override val identifiers: List<String> =
        zoneContextList
            .asSequence()
            .map { it.a() }
            .toList()
    override val thresholdFormula: ThresholdFormula = ThresholdFormulaImpl(zone.desiredMeanTriggerDistance)
    /**
     * For a known identifier, records onHeartbeat then onEnter, then asks the detector. Only a
     * non-null ZoneChange is dispatched, and a missing context skips analytics as well.
     */
    override val onEnterAction: (String) -> Unit = { deviceId ->
        findContext(deviceId)?.let { context ->
            context
                .let {
                    triggerEnter(it, deviceId)
                    triggerDwell(it, deviceId)
                }
                .run { detectEnter(context)?.let { dispatchChange(it) } }
        }
    }
    /**
     * Exit mirrors enter: onMove then onExit are recorded before the detector's exit is consulted.
     */
    override val onExitAction: (String) -> Unit = { deviceId ->
        findContext(deviceId)?.let { context ->
            context
                .let {
                    triggerExit(it, deviceId)
                    triggerBorder(it, deviceId)
                }
                .run {
                    detectExit(context)?.let { dispatchChange(it) }
                }
        }
    }
    /**
     * On any error, onExit analytics is recorded for every identifier of the zone before the error
     * reaches onError.
     */
    override val onErrorAction: (Throwable) -> Unit = {
        identifiers
            .map { analyticsReporter.onExit(it, zone.desiredMeanTriggerDistance) }
        onError(it)
    }

    // utils
    private fun findContext(deviceId: String) = contextsByDeviceId.get(deviceId)

    private fun detectEnter(context: e_2) = stateChangeDetector.enter(context)
    private fun detectExit(context: e_2) = stateChangeDetector.exit(context)

    // analytics
    private fun triggerEnter(
        context: e_2,
        deviceId: String,
    ) = context.apply {
        analyticsReporter.onHeartbeat(deviceId, zone.desiredMeanTriggerDistance)
    }

    private fun triggerExit(
        context: e_2,
        deviceId: String,
    ) = context.apply {
        analyticsReporter.onMove(deviceId, zone.desiredMeanTriggerDistance)
    }

    private fun triggerDwell(
        context: e_2,
        deviceId: String,
    ) = context.apply {
        analyticsReporter.onEnter(deviceId, zone.desiredMeanTriggerDistance)
    }

    private fun triggerBorder(
        context: e_2,
        deviceId: String,
    ) = context.apply {
        analyticsReporter.onExit(deviceId, zone.desiredMeanTriggerDistance)
    }

    // zone adapters
    private fun dispatchChange(change: ZoneChange<e_2>) {
        // ENTERED sends the single changed context to onEnterAction and the full context set to
        // onContextChangeAction. INTERNAL_STATE_CHANGE updates only the context set, and any other
        // type does nothing.
        when (change.changeType) {
            ZoneChangeType.ENTERED -> {
                zone.onEnterAction(listOf(change.context))
                zone.onContextChangeAction(change.contexts)
            }

            ZoneChangeType.EXITED -> {
                zone.onExitAction(listOf(change.context))
                // After an exit, the zone is told that no contexts remain, whatever
                // change.contexts holds.
                zone.onContextChangeAction(setOf<e_2>())
            }

            ZoneChangeType.INTERNAL_STATE_CHANGE -> zone.onContextChangeAction(change.contexts)
            else -> {
                // no op
            }
        }
    }
}
