package proximity.api

import app.bluetooth.scan.ProximityPacket
import i.a.b
import proximity.event.ProximityAnalyticsEvent

/**
 * Each call returns a b; events are uploaded as one list per call.
 */
internal interface ProximityApi {
  fun uploadEvents(analyticsEvents: List<ProximityAnalyticsEvent>): b
  fun fetchByIdentifier(identifier: String): b
  fun uploadPacket(packet: ProximityPacket, uploadedTimeMs: Long): b
}
