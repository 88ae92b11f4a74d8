package com.estimote.scanning_plugin.packet_provider.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import estimote.packet.ScanResultSources
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Starts [PacketProviderWrapperService] in the foreground with the given notification and hands on
 * the packet source the service is given once it runs.
 */
class ForegroundServiceStarter(private val context: Context, private val notification: Notification) {

    private val packetProvider = BehaviorSubject.create<ScanResultSources>()

    /**
     * Starts the service on first subscription; emits its packet source once it has started.
     */
    fun observePacketProvider(): Observable<ScanResultSources> =
        packetProvider.doOnSubscribe { startService() }

    private fun startService() {
        val intent = Intent(context, PacketProviderWrapperService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
    }

    fun onServiceStarted(service: Service, source: ScanResultSources) {
        service.startForeground(NOTIFICATION_ID, notification)
        packetProvider.onNext(source)
    }

    companion object {
        private const val NOTIFICATION_ID = 0x5CA9
    }
}
