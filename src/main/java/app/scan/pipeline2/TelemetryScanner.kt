/*
 * Declares a class built from a beacon scanner, a recognizer, a rescue packet parser and an RSSI
 * smoother cache. It has no body.
 */
package app.scan.pipeline2

import estimote.packet.EstimoteRescuePacket
import g.b.h.d.tracking.RssiFilter

class TelemetryScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<EstimoteRescuePacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
