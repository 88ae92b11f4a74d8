/*
 * Declares a class built from a beacon scanner, a packet recognizer, a parser of mirror packets,
 * an RSSI smoother cache and an antenna bias correction. It has no body.
 */
package app.scan.pipeline2

import estimote.packet.EstimoteMirrorPacket
import app.antenna.calibration.AntennaBiasCorrection
import g.b.h.d.tracking.RssiFilter

class AntennaCorrectedRssiScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<EstimoteMirrorPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>,
        antennaBiasCorrection: AntennaBiasCorrection)
