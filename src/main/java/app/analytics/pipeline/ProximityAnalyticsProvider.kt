/*
 * Builds either a fully wired EventRecorder or a do-nothing one. createReporter assembles the
 * object graph from a sink factory, a database module and an analytics module. It then injects
 * this object and returns the injected field.
 */
package app.analytics.pipeline

class ProximityAnalyticsProvider {

    /**
     * Set only by inject inside createReporter. Because the property is lateinit, reading it
     * before that throws.
     */
    @javax.inject.Inject
    lateinit var proximityAnalyticsReporter: proximity.event.EventRecorder

    fun createReporter(context: android.content.Context,
                       deviceInfo: app.analytics.device.DeviceInfo,
                       analyticsCloud: proximity.api.ProximityApi,
                       threshold: Int,
                       overflowSize: Int,
                       heartbeatInterval: Long,
                       heartbeatIntervalUnit: java.util.concurrent.TimeUnit): proximity.event.EventRecorder {
        // Each call builds a new component and overwrites the field with a freshly wired reporter.
        app.analytics.di.AppComponent.builder()
                .setDataModule(app.analytics.di.ProximityAnalyticsSinkFactory())
                .setAppModule(app.analytics.di.DatabaseModule(context, analyticsCloud, threshold, overflowSize))
                .build()
                .createComponent(app.analytics.di.ProximityAnalyticsModule(analyticsCloud, deviceInfo, heartbeatInterval, heartbeatIntervalUnit))
                .inject(this)

        return proximityAnalyticsReporter
    }

    fun createNoOpReporter(): proximity.event.EventRecorder {
        return app.analytics.storage.NoOpProximityReporter()
    }

}
