/*
 * Declares the step that turns a ProximityAnalyticsModule into an injector that fills a
 * ProximityAnalyticsProvider.
 */
package app.analytics.di

interface AnalyticsComponentFactory {
    fun createComponent(module: app.analytics.di.ProximityAnalyticsModule): app.analytics.di.ProximityReporterInjector
}
