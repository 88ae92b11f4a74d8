/*
 * Accepts every proximity callback and does nothing, so callers get an EventRecorder that stores,
 * uploads and schedules nothing.
 */
package app.analytics.storage

class NoOpProximityReporter : proximity.event.EventRecorder {
    override fun onEnter(identifier: String, expectedDistance: Double) {
    }

    override fun onExit(identifier: String, expectedDistance: Double) {
    }

    override fun onHeartbeat(identifier: String, expectedDistance: Double) {
    }

    override fun onUnknown(identifier: String) {
    }

    override fun onMove(identifier: String, expectedDistance: Double) {
    }
}
