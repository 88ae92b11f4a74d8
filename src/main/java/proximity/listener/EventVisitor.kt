/*
 * Visitor with one visit method, for ProximityAnalyticsEvent.
 */
package proximity.listener

import proximity.event.ProximityAnalyticsEvent

interface EventVisitor {
  fun visit(proximityAnalyticsEvent: ProximityAnalyticsEvent)
}
