package app.scan.pipeline2

import app.bluetooth.scanning.packet.RemoteLocationPacket
import g.b.h.d.tracking.RssiFilter

/**
 * Declares constructor parameters only, with no stored properties or body.
 */
class ConnectivityScanner(
        estimoteScanner: BeaconScanner,
        recognizer: PacketRecognizer,
        parser: PacketParser<RemoteLocationPacket>,
        rssiSmootherCache: RssiSmootherCache<in String, RssiFilter>)
