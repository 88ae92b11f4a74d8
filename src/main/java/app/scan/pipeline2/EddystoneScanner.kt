package app.scan.pipeline2

import app.bluetooth.scanning.packet.MeshPacket
import g.b.h.d.tracking.RssiFilter

/**
 * Declares constructor parameters only, with no stored properties or body.
 */
class EddystoneScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<MeshPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
