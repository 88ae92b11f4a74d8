/*
 * A handle for the foreground scanning service: it exposes its ForegroundServiceStarter and
 * accepts a wrapper service to attach, as ScanComponentHolder.bindPacketProviderService does.
 */
package app.bluetooth.inject

import com.estimote.scanning_plugin.packet_provider.service.ForegroundServiceStarter
import com.estimote.scanning_plugin.packet_provider.service.PacketProviderWrapperService

interface ServiceHandle {
    val scannerFactory: ForegroundServiceStarter
    fun attachService(wrapperService: PacketProviderWrapperService)
}
