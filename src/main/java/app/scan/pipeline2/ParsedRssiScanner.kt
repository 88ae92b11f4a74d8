package app.scan.pipeline2

import app.bluetooth.scanning.packet.NearablePacket
import g.b.h.d.tracking.RssiFilter

/**
 * Declares constructor parameters only, with no stored properties or body.
 */
class ParsedRssiScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<NearablePacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
