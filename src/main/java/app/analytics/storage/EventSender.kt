/*
 * Stores each recorded event in the buffer and uploads one batch at a time once the buffer reports
 * full. The sending flag blocks a second upload until the first one ends. On success the sent
 * events are removed. On failure they stay, and the next recorded event tries again.
 */
package app.analytics.storage

/**
 * Forwards the events to the repo, when the buffer is full.
 */
class EventSender(private val analyticsCloud: proximity.api.ProximityApi,
                  private val buffer: app.analytics.pipeline.EventBuffer<proximity.event.ProximityAnalyticsEvent>) {

    private val logger = app.logging.AppLoggerFactory.getLogger(app.analytics.storage.EventSender::class.java)
    private var sending = false

    fun recordEvent(event: proximity.event.ProximityAnalyticsEvent) {
        buffer.add(event)

        // Example with threshold 50 and padding 10: the 50th stored event makes the buffer full
        // and starts an upload of those 50.
        if (buffer.isFull() && !sending) {
            sending = true
            val batch = buffer.takeBatch()
            analyticsCloud.uploadEvents(batch).subscribe(
                    io.reactivex.functions.Action {
                        logger.log("Successfully sent events to cloud.")
                        // Removing the newest sent event also removes all older ones.
                        buffer.remove(batch.last())
                        sending = false
                    },
                    io.reactivex.functions.Consumer<Throwable> {
                        logger.log("Unable to send analytics: " + it.message)
                        sending = false
                    }
            )
        }
    }

}
