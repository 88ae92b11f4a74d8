/*
 * Turns encrypted telemetry packets into location packets by resolving each distinct payload once
 * through a cloud resolver. Packets are grouped by the hex form of their payload. Each group ends
 * after a fixed time, or earlier if no packet arrives within the timeout. The group's first packet
 * is sent for resolution, and each later packet is paired with that result. Packets whose payload
 * resolved become EstimoteLocationPacket values; all others are dropped.
 */
package proximity.secureframe.location

import com.estimote.proximity_sdk.internals.proximity.cloud.model.ResolvedEstimoteLocation

import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.TelemetryPacket
import app.proximity.cloud.SecurePacketResolver
import app.util.hex.HexCodec

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import java.util.concurrent.TimeUnit

class LocationStreamProcessor(
    private val secureCloud: SecurePacketResolver<ResolvedEstimoteLocation>,
    private val fixedTimeout: Long,
    private val payloadFixedTimeoutUnit: TimeUnit,
    private val timeout: Long,
    private val payloadTimeoutUnit: TimeUnit
) {

  fun streamLocations(encryptedPacketObservable: Observable<TelemetryPacket>): Observable<IbeaconPacket> {
    // Packets carrying the same encrypted payload are resolved once per group
    return encryptedPacketObservable
        .groupBy { HexCodec.toHex(it.payload) }
        .map { encryptedPackets ->
          val earlyCompletedEncryptedPackets = completeAfterFixedTime(encryptedPackets)
          // share gives firstOrError and withLatestFrom one upstream subscription, so the group
          // and its timers are subscribed to only once.
          val encryptedPacketsScan = scanWithTimeout(earlyCompletedEncryptedPackets).share()
          // An empty group (firstOrError fails) or a resolver error becomes a null location, so
          // one bad payload does not end the whole stream.
          val firstResolved =
              resolveLocations(encryptedPacketsScan.firstOrError())
                  .onErrorReturn { MaybeResolvedEstimoteLocation(null) }
                  .toObservable()

          // withLatestFrom ignores packets until firstResolved has emitted, so packets that arrive
          // before resolution finishes are dropped.
          val packetWithScannedFrame =
              encryptedPacketsScan.withLatestFrom(firstResolved, createCombiner())

          extractLocations(packetWithScannedFrame)
        }
        .flatMap { it }
  }

  private fun completeAfterFixedTime(
      encryptedPackets: Observable<TelemetryPacket>): Observable<TelemetryPacket> {
    // The timer starts when the group is subscribed, so the group closes fixedTimeout later even
    // while packets are still arriving.
    return encryptedPackets.takeUntil(Observable.timer(fixedTimeout, payloadFixedTimeoutUnit))
  }

  private fun scanWithTimeout(encryptedPackets: Observable<TelemetryPacket>): Observable<TelemetryPacket> {
    // The empty fallback completes the group quietly instead of signalling an error. For example,
    // with a 5 s timeout and packets at 0 s and 7 s, the group ends at 5 s.
    return encryptedPackets.timeout(timeout, payloadTimeoutUnit, Observable.empty())
  }

  private fun extractLocations(maybeLocations: Observable<MaybeEstimoteLocation>): Observable<IbeaconPacket> {
    return maybeLocations
        .filter { it.estimoteLocation != null }
        .map { it.estimoteLocation!! }
  }


  private fun resolveLocations(encryptedPackets: Single<TelemetryPacket>): Single<MaybeResolvedEstimoteLocation> {
    return encryptedPackets.flatMap { encryptedPacket ->
      secureCloud
          .resolvePacket(encryptedPacket)
          .map { MaybeResolvedEstimoteLocation(it) }
    }
  }

  // Pairs each scanned packet with the location resolved for its payload, if any
  private fun createCombiner(): BiFunction<TelemetryPacket, MaybeResolvedEstimoteLocation, MaybeEstimoteLocation> {
    // Address, tx power and timestamp come from the scanned packet. The remaining constructor
    // fields come from the resolved location, in argument order.
    return BiFunction { encrypted, maybeResolved ->
      val resolved = maybeResolved.estimoteLocation
      if (resolved is ResolvedEstimoteLocation) {
        MaybeEstimoteLocation(EstimoteLocationPacket(encrypted.beaconAddress,
            encrypted.txPower,
            encrypted.timestamp,
            resolved.a(),
            resolved.b(),
            resolved.protocolVersion,
            resolved.l()))
      } else
        MaybeEstimoteLocation(null)
    }
  }

  /**
   * These wrappers exist because RxJava 2 streams cannot carry null values, so "not resolved" is
   * expressed as a wrapped null.
   */
  data class MaybeResolvedEstimoteLocation(val estimoteLocation: ResolvedEstimoteLocation?)

  data class MaybeEstimoteLocation(val estimoteLocation: IbeaconPacket?)

  internal data class EstimoteLocationPacket(private val macAddress: PacketAddress,
                                             private val rssi: Int,
                                             override val timestamp: Long,
                                             private val deviceId: String,
                                             val channel: Int,
                                             val protocolVersion: Int,
                                             private val measuredPower: Int) : IbeaconPacket {


    /**
     * IbeaconPacket reads are served from the stored fields: uuid returns deviceId, minor returns
     * measuredPower, and txPower returns the stored rssi value.
     */
    override val uuid: String
      get() = deviceId
    override val minor: Int
      get() = measuredPower

    override val txPower: Int
      get() = rssi

    override val beaconAddress: PacketAddress
      get() = macAddress

  }
}
