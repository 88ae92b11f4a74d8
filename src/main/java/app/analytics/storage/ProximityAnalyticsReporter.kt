/*
 * Turns proximity callbacks into analytics events and heartbeats. onEnter starts a repeating
 * heartbeat for the identifier and distance, and onExit stops it. Each heartbeat tick, and each
 * onHeartbeat or onMove call, builds an event through the factory and hands it to the sink. The
 * sink then buffers and uploads it. onUnknown instead calls the cloud API directly and only logs
 * the outcome.
 */
package app.analytics.storage

class ProximityAnalyticsReporter(private val analyticsCloud: proximity.api.ProximityApi,
                                 private val analyticsEventFactory: proximity.listener.ProximityEventFactory,
                                 private val analyticsSink: proximity.listener.EventAcceptor,
                                 private val heartbeatGenerator: app.analytics.storage.ProximityHeartbeatGenerator
) : proximity.event.EventRecorder {

    private val logger = app.logging.AppLoggerFactory.getLogger(app.analytics.storage.ProximityAnalyticsReporter::class.java)

    override fun onEnter(identifier: String, expectedDistance: Double) {
        // The heartbeat key includes expectedDistance, so onExit stops this heartbeat only when
        // called with the same identifier and the same distance.
        heartbeatGenerator.startHeartbeat(ProximityHeartbeatGenerator.IdentifierData(identifier, expectedDistance), heartbeatHandler)
    }

    override fun onExit(identifier: String, expectedDistance: Double) {
        heartbeatGenerator.stopHeartbeat(ProximityHeartbeatGenerator.IdentifierData(identifier, expectedDistance))
    }

    override fun onHeartbeat(identifier: String, expectedDistance: Double) {
        logger.log("Reporting ENTER for " + identifier)
        // The event is not sent at once; it goes into the buffer, and is uploaded only when a
        // batch fills.
        analyticsSink.accept(analyticsEventFactory.createEvent(proximity.event.ProximityEventType.ENTER, proximity.event.PacketType.ESTIMOTE_LOCATION, identifier, expectedDistance))
    }

    override fun onUnknown(identifier: String) {
        logger.log("Reporting start monitoring for " + identifier)

        // Nothing from this call is stored or buffered, and a failure is only logged, never
        // retried.
        analyticsCloud.fetchByIdentifier(identifier).subscribe(
                io.reactivex.functions.Action {
                    logger.log("Reported start monitoring for " + identifier)
                },

                io.reactivex.functions.Consumer<Throwable> {
                    logger.log("Unable to report start monitoring for " + identifier)
                }
        )
    }

    override fun onMove(identifier: String, expectedDistance: Double) {
        logger.log("Reporting EXIT for " + identifier)
        analyticsSink.accept(analyticsEventFactory.createEvent(proximity.event.ProximityEventType.EXIT, proximity.event.PacketType.ESTIMOTE_LOCATION, identifier, expectedDistance))
    }

    /**
     * Initialized after logger in declaration order, during construction. Runs on the heartbeat
     * scheduler's thread for every tick of every active identifier.
     */
    private val heartbeatHandler = { identifierData: ProximityHeartbeatGenerator.IdentifierData ->
        logger.log("Reporting HEARTBEAT for " + identifierData.identifier + " with distance " + identifierData.expectedDistance)
        analyticsSink.accept(analyticsEventFactory.createEvent(proximity.event.ProximityEventType.HEARTBEAT, proximity.event.PacketType.ESTIMOTE_LOCATION, identifierData.identifier, identifierData.expectedDistance))
    }
}
