/*
 * Wraps an EventSender in an adapter, so that events given to the returned acceptor reach the
 * sender's buffer.
 */
package app.analytics.di

class ProximityAnalyticsSinkFactory {
    fun createAnalyticsSink(proximityAnalyticsSink: app.analytics.storage.EventSender): proximity.listener.EventAcceptor {
        return app.analytics.pipeline.ProximityAnalyticsAdapter(proximityAnalyticsSink)
    }
}
