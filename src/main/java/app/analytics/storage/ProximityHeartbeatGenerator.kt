/*
 * A contract for starting and stopping repeating heartbeats per identifier and distance.
 */
package app.analytics.storage

interface ProximityHeartbeatGenerator {

    fun stopHeartbeat(identifierData: app.analytics.storage.ProximityHeartbeatGenerator.IdentifierData)

    /**
     *  Starts emitting heartbeat events for an identifier.
     */
    fun startHeartbeat(identifierData: app.analytics.storage.ProximityHeartbeatGenerator.IdentifierData, onHeartbeatAction: (IdentifierData) -> Unit)

    /**
     * Key for a heartbeat. As a data class it matches on identifier and expectedDistance together.
     */
    data class IdentifierData(val identifier: String, val expectedDistance: Double)
}
