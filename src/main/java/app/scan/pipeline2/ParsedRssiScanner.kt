/*
 * Declares a class built from a beacon scanner, a recognizer, a nearable packet parser and an RSSI
 * smoother cache. It has no body.
 */
package app.scan.pipeline2

import estimote.packet.EstimoteNearablePacket
import g.b.h.d.tracking.RssiFilter

class ParsedRssiScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<EstimoteNearablePacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
