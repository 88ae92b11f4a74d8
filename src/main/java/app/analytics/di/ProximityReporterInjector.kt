/*
 * Fills a ProximityAnalyticsProvider's injected reporter field before createReporter reads it.
 */
package app.analytics.di

interface ProximityReporterInjector {
    fun inject(provider: app.analytics.pipeline.ProximityAnalyticsProvider)
}
