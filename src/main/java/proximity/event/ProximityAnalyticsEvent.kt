/*
 * Immutable proximity analytics record; accept() passes the event itself to EventVisitor.visit,
 * completing the visitor double dispatch.
 */
package proximity.event

import proximity.listener.EventVisitable
import proximity.listener.EventVisitor

data class ProximityAnalyticsEvent(
    val eventType: ProximityEventType,
    val packetType: PacketType,
    val packetIdentifier: String,
    val expectedDistance: Double,
    val isInForeground: Boolean,
    val distinctId: String,
    val timestampMillis: Long
) : EventVisitable {
  override fun accept(visitor: EventVisitor) = visitor.visit(this)
}
