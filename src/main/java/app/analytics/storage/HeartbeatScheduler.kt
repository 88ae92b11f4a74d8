/*
 * Runs one repeating RxJava interval per IdentifierData and calls the given action on each tick.
 * The map keeps each subscription so that stopHeartbeat can dispose it. Starting again for the
 * same key disposes the older subscription, so each key has at most one running heartbeat.
 */
package app.analytics.storage

import app.analytics.storage.ProximityHeartbeatGenerator.IdentifierData

/**
 * Emits heartbeats for events.
 */
class HeartbeatScheduler(private val heartbeatInterval: Long,
                         private val intervalUnit: java.util.concurrent.TimeUnit) : app.analytics.storage.ProximityHeartbeatGenerator {

    /**
     * Keys match by identifier and distance together, so stopping with a different distance leaves
     * the heartbeat running.
     */
    private val heartbeats: MutableMap<app.analytics.storage.ProximityHeartbeatGenerator.IdentifierData, io.reactivex.disposables.Disposable> = LinkedHashMap()

    override fun stopHeartbeat(identifierData: app.analytics.storage.ProximityHeartbeatGenerator.IdentifierData) {
        val heartbeat = heartbeats.remove(identifierData)
        heartbeat?.dispose()
    }

    override fun startHeartbeat(identifierData: app.analytics.storage.ProximityHeartbeatGenerator.IdentifierData, onHeartbeatAction: (IdentifierData) -> Unit) {
        // The first tick arrives one full interval after start, not at once, and ticks arrive on
        // RxJava's computation scheduler.
        val disposable = io.reactivex.Observable
                .interval(heartbeatInterval, intervalUnit)
                .subscribe(HeartbeatSubscriber(onHeartbeatAction, identifierData))

        heartbeats.put(identifierData, disposable)?.dispose();
    }

    /**
     * Ignores the tick count and passes the same identifierData on every tick.
     */
    private class HeartbeatSubscriber(private val onHeartbeatAction:((ProximityHeartbeatGenerator.IdentifierData) -> Unit),
                                      private val identifierData: app.analytics.storage.ProximityHeartbeatGenerator.IdentifierData) : io.reactivex.functions.Consumer<Long> {
        override fun accept(it: Long) {
            onHeartbeatAction.invoke(identifierData)
        }

    }
}
