/*
 * Declares a class built from a beacon scanner, a recognizer, a parser of remote location packets
 * and an RSSI smoother cache. It has no body.
 */
package app.scan.pipeline2

import estimote.packet.EstimoteRemoteLocationPacket
import g.b.h.d.tracking.RssiFilter

class ConnectivityScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<EstimoteRemoteLocationPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
