/*
 * Combines three beacon packet streams into one stream of EstimoteTelemetryFullPacket values.
 * merge upcasts the three streams and merges them, then groups the packets by short id. It folds
 * each group with runningReduce into a TelemetryTriple that holds the latest packet of each kind,
 * and maps each triple to a full packet. The private objects only supply the function references
 * handed to these operators and hold no state.
 */
package g.b.h.d.telemetry

import app.bluetooth.scan.IdentifiedBeacon
import app.bluetooth.scan.LocationBeaconPacket
import app.bluetooth.scan.Packet
import app.bluetooth.scan.ProximityBeaconPacket
import app.bluetooth.scan.ProximityPacket
import estimote.packet.EstimoteTelemetryFullPacket
import app.paging.runningReduce
import io.reactivex.Observable
import io.reactivex.observables.GroupedObservable

class DefaultTelemetryMerger : TelemetryMerger {

    /**
     * Holds one slot per source stream, and each slot stays null until a packet of that kind
     * arrives. Updates build a new triple instead of changing an existing one.
     */
    private data class TelemetryTriple(val frameA: ProximityBeaconPacket?, val frameB: LocationBeaconPacket?, val connectivityFrame: IdentifiedBeacon?)

//region Factories

    private object EmptyTripleFactory {
        fun create(): TelemetryTriple = TelemetryTriple(null, null, null)
    }

    private object TripleUpdater {
        /**
         * Replaces the slot that matches the packet's type and carries the other two slots over.
         * The branches are tested in order, so a packet of several types fills only the first
         * matching slot.
         */
        fun update(packet: Packet?, buffer: TelemetryTriple): TelemetryTriple {
            when (packet) {
                is ProximityBeaconPacket -> return TelemetryTriple(packet, buffer.frameB, buffer.connectivityFrame)
                is LocationBeaconPacket -> return TelemetryTriple(buffer.frameA, packet, buffer.connectivityFrame)
                is IdentifiedBeacon -> return TelemetryTriple(buffer.frameA, buffer.frameB, packet)
            }
            // A null packet, or a packet of any other type, leaves the buffer unchanged.
            return buffer
        }
    }

    private object TripleCompleteFilter {
        fun isComplete(it: TelemetryTriple): Boolean = it.frameA != null && it.frameB != null && it.connectivityFrame != null
    }

//endregion

//region Casters

    private object TelemetryCaster {
        /**
         * The casters only widen each stream to Packet, so mergeWith can join the three streams
         * into one Observable<Packet>.
         */
        fun asPacket(it: ProximityBeaconPacket): Packet = it as Packet
    }

    private object ConnectivityCaster {
        fun asPacket(it: LocationBeaconPacket): Packet = it as Packet
    }

    private object ConnectivityFrameCaster {
        fun asPacket(it: IdentifiedBeacon): Packet = it as Packet
    }

//endregion

//region Mappers

    private object FullFrameMapper {
        /**
         * Applies !! to every slot, so an incomplete triple throws here; this step depends on
         * isComplete having passed. The timestamp is the later of the two telemetry frames, so
         * 1000 and 1200 give 1200. The address, txPower and last six fields come from frameA, and
         * the middle six fields come from frameB.
         */
        fun toFullFrame(it: TelemetryTriple): ProximityPacket {
            val frameA = it.frameA!!
            val frameB = it.frameB!!
            val connectivity = it.connectivityFrame!!
            return EstimoteTelemetryFullPacket(
                    frameA.beaconAddress,
                    frameA.txPower,
                    Math.max(frameA.timestamp, frameB.timestamp),
                    connectivity.identifier,
                    frameB.position,
                    frameB.ambientLightInLux,
                    frameB.timeout,
                    frameB.accuracy,
                    frameB.major,
                    frameB.flags,
                    frameA.distance,
                    frameA.isConnectable,
                    frameA.timeout,
                    frameA.interval,
                    frameA.tag,
                    frameA.range)
        }
    }

//endregion

    private object ShortIdGrouper {
        fun groupByShortId(it: GroupedObservable<String, Packet>): Observable<TelemetryTriple> {
            return it.runningReduce(EmptyTripleFactory::create, TripleUpdater::update, TripleCompleteFilter::isComplete)
        }
    }

    private object ShortIdExtractor {
        /**
         * For an identified beacon, integer division rounds down, so a 16-character identifier
         * keeps 8 characters and a 7-character one keeps 3.
         */
        fun extractShortId(it: Packet): String {
            // Any other type throws IllegalArgumentException inside groupBy's key selector. The
            // exception reaches subscribers as onError and ends the merged stream.
            when (it) {
                is ProximityBeaconPacket -> return it.serial
                is LocationBeaconPacket -> return it.name
                // The first half of the connectivity identifier is the short id
                is IdentifiedBeacon -> return it.identifier.substring(0, it.identifier.length / 2)
                else -> throw IllegalArgumentException("Unsupported packet type. Only Acme Telemetry or Acme Connectivity is allowed.")
            }
        }
    }

    private fun mergeTelemetryScans(scanA: Observable<out ProximityBeaconPacket>, scanB: Observable<out LocationBeaconPacket>, connectivityScan: Observable<out IdentifiedBeacon>): Observable<Packet> {
        // mergeWith interleaves the streams in arrival order. The result completes only after all
        // three complete, and an error in any one of them ends it.
        return scanA.map(TelemetryCaster::asPacket).mergeWith(scanB.map(ConnectivityCaster::asPacket)).mergeWith(connectivityScan.map(ConnectivityFrameCaster::asPacket))
    }

    private fun groupFramesByShortId(packets: Observable<Packet>): Observable<GroupedObservable<String, Packet>> {
        return packets.groupBy(ShortIdExtractor::extractShortId)
    }

    private fun groupFramesForEachMacAddress(frames: Observable<GroupedObservable<String, Packet>>): Observable<TelemetryTriple> {
        // flatMap subscribes to every group's triple stream and interleaves their output into a
        // single stream.
        return frames.flatMap(ShortIdGrouper::groupByShortId)
    }

    private fun mapFramesToFullTelemetryFrame(triples: Observable<TelemetryTriple>): Observable<ProximityPacket> {
        return triples.map(FullFrameMapper::toFullFrame)
    }

    override fun merge(scanA: Observable<out ProximityBeaconPacket>, scanB: Observable<out LocationBeaconPacket>, connectivityScan: Observable<out IdentifiedBeacon>): Observable<ProximityPacket> {
        val merged = mergeTelemetryScans(scanA, scanB, connectivityScan)
        val grouped = groupFramesByShortId(merged)
        val triples = groupFramesForEachMacAddress(grouped)
        val frames = mapFramesToFullTelemetryFrame(triples)
        return frames
    }
}
