package proximity.listener

import proximity.event.ProximityAnalyticsEvent

/**
 * Receives each concrete event type through its own visit overload.
 */
internal interface EventVisitor {
  fun visit(proximityAnalyticsEvent: ProximityAnalyticsEvent)
}
