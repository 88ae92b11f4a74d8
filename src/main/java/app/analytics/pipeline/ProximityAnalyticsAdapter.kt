/*
 * The accept method passes the adapter to the event's own accept. The visit method then records a
 * ProximityAnalyticsEvent with the EventSender.
 */
package app.analytics.pipeline

import app.analytics.storage.EventSender

/**
 * Forwards proximity analytics events to the given sink.
 */
class ProximityAnalyticsAdapter(private val sink: EventSender) : proximity.listener.EventAcceptor, proximity.listener.EventVisitor {

    override fun visit(event: proximity.event.ProximityAnalyticsEvent) {
        sink.recordEvent(event)
    }

    override fun <T : proximity.listener.EventVisitable> accept(event: T) {
        event.accept(this)
    }
}
