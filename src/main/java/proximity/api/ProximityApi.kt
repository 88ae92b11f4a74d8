package proximity.api

import app.bluetooth.scan.ProximityPacket
import io.reactivex.Completable
import proximity.event.ProximityAnalyticsEvent

/**
 * Each call returns a Completable; events are uploaded as one list per call.
 */
interface ProximityApi {
  fun uploadEvents(analyticsEvents: List<ProximityAnalyticsEvent>): Completable
  fun fetchByIdentifier(identifier: String): Completable
  fun uploadPacket(packet: ProximityPacket, uploadedTimeMs: Long): Completable
}
