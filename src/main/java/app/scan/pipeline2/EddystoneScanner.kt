/*
 * Declares a class built from a beacon scanner, a recognizer, a mesh packet parser and an RSSI
 * smoother cache. It has no body.
 */
package app.scan.pipeline2

import estimote.packet.EstimoteMeshPacket
import g.b.h.d.tracking.RssiFilter

class EddystoneScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<EstimoteMeshPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
