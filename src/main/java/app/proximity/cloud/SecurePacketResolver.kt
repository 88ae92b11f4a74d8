/*
 * Resolves a scanned telemetry packet asynchronously into a PACKET_TYPE result.
 */
package app.proximity.cloud

import app.bluetooth.scan.TelemetryPacket
import io.reactivex.Single

interface SecurePacketResolver<PACKET_TYPE : Any> {
    fun resolvePacket(packet: TelemetryPacket): Single<PACKET_TYPE>
}
