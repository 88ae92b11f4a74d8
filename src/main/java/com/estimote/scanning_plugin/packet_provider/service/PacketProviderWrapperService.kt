package com.estimote.scanning_plugin.packet_provider.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.bluetooth.inject.ScanComponentHolder
import estimote.packet.ScanResultSources

/**
 * Foreground service that keeps the scan running; its members come from the scan component's
 * service handle.
 */
class PacketProviderWrapperService : Service() {

    lateinit var foregroundServiceStarter: ForegroundServiceStarter

    lateinit var packetProvider: ScanResultSources

    override fun onCreate() {
        super.onCreate()
        ScanComponentHolder.bindPacketProviderService(this)
        foregroundServiceStarter.onServiceStarted(this, packetProvider)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
