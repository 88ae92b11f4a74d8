/*
 * Builds analytics events from proximity callbacks and adds the device's unique id and the clock's
 * current timestamp.
 */
package app.analytics.pipeline

/**
 * Builder for [proximity.event.ProximityAnalyticsEvent]s.
 */
class AnalyticsEventFactory(private val deviceInfo: app.analytics.device.DeviceInfo, private val timer: proximity.clock.Clock) : proximity.listener.ProximityEventFactory {

    override fun createEvent(eventType: proximity.event.ProximityEventType,
                             packetType: proximity.event.PacketType,
                             identifier: String,
                             expectedDistance: Double)
            : proximity.listener.EventVisitable {
        // Every event is marked as in the foreground. The timestamp set here is what
        // SqliteEventStore later sorts, batches and deletes by.
        return proximity.event.ProximityAnalyticsEvent(eventType, packetType, identifier, expectedDistance, true /* in foreground */,
                deviceInfo.deviceUniqueId, timer.timestamp)
    }
}
