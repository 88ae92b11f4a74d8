package app.analytics.storage

/**
 * Buffers events in the database.
 *
 * Once the database holds more than threshold + batchPadding events, the oldest event is removed every time a new
 * event is added to it. This way, the latest threshold + batchPadding events are buffered.
 */
class DatabaseEventBuffer(private val threshold: Int,
                          private val batchPadding: Int,
                          private val databaseInteractor: app.analytics.pipeline.DatabaseInteractor<proximity.event.ProximityAnalyticsEvent>)
    : app.analytics.pipeline.EventBuffer<proximity.event.ProximityAnalyticsEvent> {

    /**
     * @return whether the bucket is full
     */
    override fun isFull(): kotlin.Boolean {
        // Full at threshold events. For example, with threshold 50 the 50th stored event triggers
        // an upload.
        return databaseInteractor.count() >= threshold
    }

    /**
     * Returns the oldest threshold + batchPadding events from the buffer without removing them.
     *
     * @return a list of events in the order in which they were recorded
     */
    override fun takeBatch(): kotlin.collections.List<proximity.event.ProximityAnalyticsEvent> {
        return databaseInteractor.readOldest(threshold + batchPadding)
    }

    /**
     * Adds an event to the bucket
     * @param event the event to add
     */
    override fun add(event: proximity.event.ProximityAnalyticsEvent) {
        databaseInteractor.insert(event)

        // Drop the oldest event once more than threshold + batchPadding events are stored.
        while (databaseInteractor.count() > threshold + batchPadding) {
            // Oldest events are deleted until the count is back at threshold + batchPadding.
            // For example, 50 + 10 keeps 60 events.
            databaseInteractor.deleteOldest()
        }
    }

    override fun remove(event: proximity.event.ProximityAnalyticsEvent) {
        // Delegates to deleteEvent, which in SqliteEventStore removes every event at or before
        // this event's timestamp.
        databaseInteractor.deleteEvent(event)
    }

}
