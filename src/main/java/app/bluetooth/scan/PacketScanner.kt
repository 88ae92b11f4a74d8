/*
 * Builds packet scans: ibeacon() yields a chainable builder that can take a PendingIntent and
 * request all packets, and its start() returns a Stoppable.
 */
package app.bluetooth.scan

import android.app.PendingIntent

interface PacketScanner {

    interface ScannerBuilder<PACKET_TYPE> : PacketCombiner<PACKET_TYPE, ScannerBuilder<PACKET_TYPE>>, Startable {

        fun setPendingIntent(pendingIntent: PendingIntent): ScannerBuilder<PACKET_TYPE>
        fun withAllPackets(): ScannerBuilder<PACKET_TYPE>
    }

    interface IbeaconScannerBuilder : ScannerBuilder<IbeaconPacket>

    fun ibeacon(): IbeaconScannerBuilder
}
