/*
 * Declares a pipeline type whose constructor takes scanner, recognizer, UWB packet parser and
 * smoother cache without storing any of them.
 */
package app.scan.pipeline2

import estimote.packet.EstimoteUwbPacket
import g.b.h.d.tracking.RssiFilter

class TelemetryPipeline(
    estimoteScanner: BeaconScanner,
    recognizer: PacketRecognizer,
    parser: PacketParser<EstimoteUwbPacket>,
    rssiSmootherCache: RssiSmootherCache<String, RssiFilter>
)
