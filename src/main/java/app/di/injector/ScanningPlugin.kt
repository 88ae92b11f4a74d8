/*
 * Holds the packet source and hands out ProximityManager providers. It caches a default provider
 * fed from packetProvider and a notification provider fed from a foreground service. The init
 * block creates the ScanComponentHolder instance before registering this object with it.
 */
package app.di.injector

import android.annotation.TargetApi
import android.app.Notification
import android.content.Context
import android.os.Build
import app.bluetooth.inject.ScanComponentHolder
import app.bluetooth.scan.PacketScanner
import app.bluetooth.scan.ProximityManager
import estimote.packet.ScanResultSources
import io.reactivex.Observable

/**
 * Entry point providing builders [ProximityManager] and [PacketScanner]
 */
class ScanningPlugin(applicationContext: Context)
{
    /**
     * Source of scanned bluetooth packets
     */
    lateinit var packetProvider: ScanResultSources

    lateinit var bluetoothBackgroundTrigger: PacketScanner

    private var defaultTrigger: ProximityManager? = null
    private var notificationTrigger: ProximityManager? = null
    private val applicationContext: Context
    /**
     * Returns the launcher provider bound to the given notification
     */
    fun forNotification(notification: Notification): ProximityManager
    {
        // Only the first notification starts the foreground service. Later calls return the cached
        // provider, whatever notification they pass. The loader calls observePacketProvider only
        // when a scan runs.
        return notificationTrigger ?: ScanComponentHolder.startForegroundService(notification).scannerFactory.let { service ->
            ScanLauncherProvider({ service.observePacketProvider() }).apply { notificationTrigger = this }
        }
    }

    init
    {
        this.applicationContext = applicationContext
        ScanComponentHolder.getOrCreateInstance(applicationContext)
        ScanComponentHolder.registerScanner(this)
    }

    fun getDefaultTrigger(): ProximityManager
    {
        // Observable.just(packetProvider) runs inside the loader, not here. So packetProvider may
        // be assigned after this call, but it must be set before any scan starts, or the lateinit
        // read throws.
        return defaultTrigger ?: ScanLauncherProvider(
                {
                    Observable.just(packetProvider)
                }).also {
            defaultTrigger = it
        }
    }

    /**
     * Available starting from api level 26 (Oreo)
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun getBackgroundTrigger(): PacketScanner
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            throw UnsupportedOperationException(
                    "This method is available starting from api level 26 (Oreo)")
        }
        return bluetoothBackgroundTrigger

    }
}
