/*
 * Supplies the storage side of the analytics pipeline: an SQLite event store, a
 * DatabaseEventBuffer over that store, and an EventSender that drains the buffer. The store must
 * exist before the buffer, and the buffer before the sender.
 */
package app.analytics.di

class DatabaseModule(private val context: android.content.Context,
                     private val analyticsCloud: proximity.api.ProximityApi,
                     private val threshold: Int,
                     private val overflowSize: Int) {

    fun createEventBuffer(sqliteInteractor: app.analytics.storage.SqliteEventStore): app.analytics.pipeline.EventBuffer<proximity.event.ProximityAnalyticsEvent> {
        // overflowSize becomes the buffer's batchPadding, so at most threshold + overflowSize
        // events are kept.
        return app.analytics.storage.DatabaseEventBuffer(threshold, overflowSize, sqliteInteractor)
    }

    fun createDatabase(): app.analytics.storage.SqliteEventStore {
        // Schema version 1 is fixed here, so raising it makes the store's onUpgrade drop and
        // recreate its table.
        return app.analytics.storage.SqliteEventStore(context, "VENDOR_PROXIMITY_ANALYTICS.db", null, 1)
    }

    fun createEventSender(buffer: app.analytics.pipeline.EventBuffer<proximity.event.ProximityAnalyticsEvent>): app.analytics.storage.EventSender {
        return app.analytics.storage.EventSender(analyticsCloud, buffer)
    }
}
