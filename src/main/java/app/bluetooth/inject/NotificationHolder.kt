/*
 * Carries a Notification into the component and makes a ForegroundServiceStarter from a context
 * and a notification.
 */
package app.bluetooth.inject

import android.app.Notification
import android.content.Context
import com.estimote.scanning_plugin.packet_provider.service.ForegroundServiceStarter

class NotificationHolder(val notification: Notification) {

    /**
     * Uses the notification argument, not the held property.
     */
    fun createForegroundService(context: Context, notification: Notification): ForegroundServiceStarter {
        return ForegroundServiceStarter(context, notification)
    }
}
