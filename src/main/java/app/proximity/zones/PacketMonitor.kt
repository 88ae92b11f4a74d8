package app.proximity.zones

import i.a.k_2
import i.a.w.b

interface PacketMonitor<PACKET_TYPE> {

    /**
     * ProximityZoneMonitor.start passes the same packet stream to every monitor.
     */
    fun monitor(packets: k_2<PACKET_TYPE>): b
}
