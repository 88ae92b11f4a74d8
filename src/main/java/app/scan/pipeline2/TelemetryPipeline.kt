package app.scan.pipeline2

import app.scan.packet.UwbPacket
import g.b.h.d.tracking.RssiFilter

/**
 * These are plain constructor parameters, not properties, so the class stores none of them.
 */
class TelemetryPipeline(
    estimoteScanner: BeaconScanner,
    recognizer: PacketRecognizer,
    parser: PacketParser<UwbPacket>,
    rssiSmootherCache: RssiSmootherCache<String, RssiFilter>
)
