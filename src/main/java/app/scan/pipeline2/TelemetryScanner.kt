package app.scan.pipeline2

import app.bluetooth.scanning.packet.RescuePacket
import g.b.h.d.tracking.RssiFilter

/**
 * Declares constructor parameters only, with no stored properties or body.
 */
class TelemetryScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<RescuePacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
