/*
 * The built component creates a ServiceHandle from a NotificationHolder and registers a
 * ScanningPlugin.
 */
package app.bluetooth.inject

import app.di.injector.ScanningPlugin

interface ScanComponent {

    fun createServiceHandle(notificationHolder: NotificationHolder): ServiceHandle

    fun registerScanner(scanningPlugin: ScanningPlugin)
}
