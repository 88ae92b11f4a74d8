/*
 * Turns iBeacon scan settings into one manufacturer-data filter under id 0x004C. The data is a
 * fixed two-byte prefix followed by the UUID, major and minor bytes, each appended only when every
 * earlier field is present.
 */
package app.ble.scan.filter

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import app.scan.settings.IBeaconScanSettings
import java.nio.ByteBuffer

@TargetApi(21)
class IbeaconFilterFactory(private val filterBuilderFactory: ScanFilterBuilderFactory) :
        ScanFilterMapper.FilterMapper<IBeaconScanSettings> {

    private val manufacturerId: Int = 0x004C

    /**
     * With no mask, these bytes must equal the start of the advertised data. For example, uuid
     * plus minor but no major gives 18 bytes, so minor is not matched.
     */
    override fun toFilters(settings: IBeaconScanSettings): List<ScanFilter> =
            listOf(filterBuilderFactory.newBuilder()
                .setManufacturerData(manufacturerId, ibeaconPrefix + uuidToBytes(settings) +
                        manufacturerDataMajor(settings) + manufacturerDataMinor(settings))
                .build()
            )

    private val ibeaconPrefix = byteArrayOf(0x02.toByte(), 0x15.toByte())

    // Without a UUID both halves are left out entirely
    private fun uuidToBytes(settings: IBeaconScanSettings): ByteArray {
        val uuid = settings.uuid
        val mostSignificant = uuid?.getMostSignificantBits()?.longToBytes() ?: byteArrayOf()
        val leastSignificant = uuid?.getLeastSignificantBits()?.longToBytes() ?: byteArrayOf()
        return mostSignificant + leastSignificant
    }

    private fun manufacturerDataMajor(settings: IBeaconScanSettings): ByteArray {
        val major = settings.major ?: return byteArrayOf()
        // Major needs a UUID in front of it, or its two bytes would sit where the UUID belongs.
        settings.uuid ?: return byteArrayOf()
        return major.shortToBytes()
    }

    private fun manufacturerDataMinor(settings: IBeaconScanSettings): ByteArray {
        val minor = settings.minor ?: return byteArrayOf()
        // Minor must land at offset 20 (2 + 16 + 2), so it needs both UUID and major.
        settings.uuid ?: return byteArrayOf()
        settings.major ?: return byteArrayOf()
        return minor.shortToBytes()
    }

    private fun Long?.longToBytes() = ByteBuffer.allocate(java.lang.Long.BYTES)
            .putLong(this?:0).array()

    /**
     * ByteBuffer writes big-endian, so a Short of 258 becomes the bytes 0x01, 0x02.
     */
    private fun Short?.shortToBytes() = ByteBuffer.allocate(java.lang.Short.BYTES)
            .putShort(this?:0).array()
}
