/*
 * Keeps one lazily created, process-wide holder of the scan component and routes static calls to
 * it. getOrCreateInstance must run first; before it, startForegroundService,
 * bindPacketProviderService and registerScanner throw IllegalStateException.
 * startForegroundService stores the ServiceHandle it creates, and bindPacketProviderService later
 * attaches a wrapper service to that stored handle.
 */
package app.bluetooth.inject

import android.annotation.TargetApi
import android.app.Notification
import android.content.Context
import android.os.Build
import app.di.injector.ScanningPlugin
import com.estimote.scanning_plugin.packet_provider.service.PacketProviderWrapperService

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ScanComponentHolder private constructor(
    context: Context
) {

    /**
     * Built once per holder from seven modules. The device's SDK level, manufacturer and model go
     * to StorageModule, and the SDK level and manufacturer go to ManufacturerScanFactory.
     */
    private val component: ScanComponent = ProximityComponent.builder()
        .serviceModule(ContextProvider(context))
        .scanModule(BluetoothModule(context))
        .cacheModule(UseCaseFactory())
        .pagesModule(StorageModule(
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
            Build.MODEL
        ))
        .eventModule(AppModule())
        .stateModule(
            ManufacturerScanFactory(
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER
            )
        )
        .proximityModule(
            ScanComponentModule()
        )
        .build()

    /**
     * Stays null until startForegroundService runs; while it is null, bindPacketProviderService
     * does nothing.
     */
    private var serviceHandle: ServiceHandle? = null

    companion object {

        private var instance: ScanComponentHolder? = null

        /**
         * Once a holder exists, later calls return it and ignore their context argument.
         */
        fun getOrCreateInstance(applicationContext: Context): ScanComponentHolder {
            return peekInstance() ?: ScanComponentHolder(applicationContext).also {
                saveInstance(it)
            }
        }

        private fun getInstanceOrThrow(): ScanComponentHolder {
            return instance ?: throw IllegalStateException("Dagger needs to be initialized first!")
        }

        private fun peekInstance(): ScanComponentHolder? {
            return instance
        }

        /**
         * Each call creates a new handle and replaces the stored one, so a later bind attaches
         * only to the newest handle.
         */
        fun startForegroundService(notification: Notification): ServiceHandle {
            var instance = getInstanceOrThrow()
            return instance.component.createServiceHandle(NotificationHolder(notification)).apply {
                instance.serviceHandle = this
            }
        }

        fun bindPacketProviderService(
            packetProviderWrapperService: PacketProviderWrapperService
        ) = getInstanceOrThrow().run {
            // The result is Unit?, which is null when no handle has been stored yet.
            serviceHandle?.attachService(packetProviderWrapperService)
        }

        fun registerScanner(bluetoothScannerFactory: ScanningPlugin) {
            getInstanceOrThrow().apply {
                component.registerScanner(bluetoothScannerFactory)
            }
        }

        private fun saveInstance(scanComponentHolder: ScanComponentHolder) {
            instance = scanComponentHolder
        }
    }
}
