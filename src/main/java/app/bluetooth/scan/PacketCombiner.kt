/*
 * Fluent builder steps; each returns COMBINER_TYPE so calls can be chained.
 */
package app.bluetooth.scan

interface PacketCombiner<PACKET_TYPE, COMBINER_TYPE : PacketCombiner<PACKET_TYPE, COMBINER_TYPE>> {
    fun withPacketTag(): COMBINER_TYPE
    fun withRssi(): COMBINER_TYPE
    fun withDistance(): COMBINER_TYPE
}
