/*
 * Creates a packet monitor for one identifier, wiring in the zone's thresholds and callbacks; the
 * callbacks receive that identifier.
 */
package app.proximity.zones

interface MonitorFactory<IDENTIFIER_TYPE, PACKET_TYPE> {

    fun create(
        identifier: IDENTIFIER_TYPE,
        thresholdFormula: ThresholdFormula,
        onEnterAction: (IDENTIFIER_TYPE) -> Unit,
        onExitAction: (IDENTIFIER_TYPE) -> Unit,
        onErrorAction: (Throwable) -> Unit
    ): PacketMonitor<PACKET_TYPE>
}
