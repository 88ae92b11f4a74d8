/*
 * Holds three 16-bit service UUIDs expanded onto the Bluetooth base UUID. They are wrapped as
 * ParcelUuid, the type ScanFilter.Builder takes for service UUID and service data filters.
 */
package app.ble.scan.filter

import android.os.ParcelUuid
import java.util.UUID

class ServiceUuids {
  val eddystoneServiceUuid = ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"))
  val vendorServiceUuid = ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"))
  val deviceInfoServiceUuid = ParcelUuid(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
}
