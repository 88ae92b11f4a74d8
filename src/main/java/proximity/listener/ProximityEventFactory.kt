/*
 * Builds a visitable event from an event type, packet kind, packet identifier and expected
 * distance.
 */
package proximity.listener

import proximity.event.PacketType
import proximity.event.ProximityEventType

interface ProximityEventFactory {
  fun createEvent(proximityEventType: ProximityEventType, packetType: PacketType, packetIdentifier: String, expectedDistance: Double): EventVisitable
}
