/*
 * Supplies the objects that turn proximity callbacks into analytics events. These are a
 * system-time clock, an event factory that stamps events with device data and time, a heartbeat
 * scheduler, and the reporter that ties them together. The reporter needs the factory, the sink
 * and the heartbeat generator, so they are made before it. The clock feeds the factory.
 */
package app.analytics.di

/**
 * Provides the objects related to Proximity analytics.
 */
class ProximityAnalyticsModule(private val analyticsCloud: proximity.api.ProximityApi,
                               private val deviceGeneralInfo: app.analytics.device.DeviceInfo,
                               private val heartbeatInterval: Long,
                               private val heartbeatIntervalUnit: java.util.concurrent.TimeUnit) {

    fun createEventFactory(timer: proximity.clock.Clock): proximity.listener.ProximityEventFactory {
        // Of deviceGeneralInfo, only deviceUniqueId ends up in each event.
        return app.analytics.pipeline.AnalyticsEventFactory(deviceGeneralInfo, timer)
    }

    fun createHeartbeatScheduler(): app.analytics.storage.ProximityHeartbeatGenerator {
        // The first heartbeat fires one interval after a start, and later ones fire at the same
        // interval.
        return app.analytics.storage.HeartbeatScheduler(heartbeatInterval, heartbeatIntervalUnit)
    }

    fun createReporter(analyticsSink: proximity.listener.EventAcceptor,
                       analyticsEventFactory: proximity.listener.ProximityEventFactory,
                       proximityAnalyticsHeartbeatGenerator: app.analytics.storage.ProximityHeartbeatGenerator): proximity.event.EventRecorder {
        return app.analytics.storage.ProximityAnalyticsReporter(analyticsCloud, analyticsEventFactory, analyticsSink, proximityAnalyticsHeartbeatGenerator)
    }

    fun createTimer(): proximity.clock.Clock {
        return app.analytics.device.SystemTimer()
    }
}
