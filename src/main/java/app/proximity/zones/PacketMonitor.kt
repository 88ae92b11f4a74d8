/*
 * Subscribes to a packet stream and returns a Disposable that ends that monitoring.
 */
package app.proximity.zones

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface PacketMonitor<PACKET_TYPE> {

    fun monitor(packets: Observable<PACKET_TYPE>): Disposable
}
