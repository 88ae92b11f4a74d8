/*
 * Declares a pipeline type that takes a scanner, recognizer, parser, smoother cache and bias
 * correction but keeps none of them as properties.
 */
package app.scan.pipeline2

import app.antenna.calibration.AntennaBiasCorrection
import estimote.packet.BeaconPacket
import g.b.h.d.tracking.RssiFilter

class AntennaBiasPipeline(
    estimoteScanner: BeaconScanner,
    recognizer: PacketRecognizer,
    parser: PacketParser<BeaconPacket>,
    rssiSmootherCache: RssiSmootherCache<String, RssiFilter>,
    antennaBiasCorrection: AntennaBiasCorrection
)
