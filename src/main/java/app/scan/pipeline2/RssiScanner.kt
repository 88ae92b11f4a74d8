/*
 * Declares a class built from a beacon scanner, a recognizer, an Eddystone UID parser and an RSSI
 * smoother cache. It has no body.
 */
package app.scan.pipeline2

import estimote.packet.EddystoneUidPacket
import g.b.h.d.tracking.RssiFilter

class RssiScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<EddystoneUidPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
