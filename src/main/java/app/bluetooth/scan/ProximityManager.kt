/*
 * Exposes three scan builders, for iBeacon, telemetry and proximity packets, with the
 * packetScanner property giving the telemetry one. Each builder is set up by chaining onError,
 * onPacket and the combiner steps; start() then returns a Stoppable.
 */
package app.bluetooth.scan

interface ProximityManager {

    interface ScanBuilder<PACKET_TYPE> : PacketCombiner<PACKET_TYPE, ScanBuilder<PACKET_TYPE>>, Startable {

        fun onError(callback: (Throwable) -> Unit): ScanBuilder<PACKET_TYPE>
        fun onPacket(callback: (PACKET_TYPE) -> Unit): ScanBuilder<PACKET_TYPE>
    }

    interface IbeaconBuilder : ScanBuilder<IbeaconPacket>

    interface TelemetryBuilder : ScanBuilder<TelemetryPacket>

    interface LocationBuilder : ScanBuilder<ProximityPacket>

    val ibeaconBuilder: IbeaconBuilder

    val locationBuilder: LocationBuilder

    val packetScanner: TelemetryBuilder
}
