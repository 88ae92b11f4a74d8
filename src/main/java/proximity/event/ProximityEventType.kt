package proximity.event

/**
 * Proximity transition kind carried in ProximityAnalyticsEvent.eventType.
 */
internal enum class ProximityEventType {
  ENTER,
  EXIT,
  UNKNOWN,
  HEARTBEAT
}
