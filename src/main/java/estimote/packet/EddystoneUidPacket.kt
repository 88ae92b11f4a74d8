package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress

/**
 * Распарсеный Eddystone UID пакет.
 *
 * @property namespace пространство имён.
 * @property instance экземпляр.
 * @property macAddress MAC-адрес маяка.
 * @property rssi уровень сигнала в dBm.
 * @property timestamp время обнаружения пакета.
 *
 */
data class EddystoneUidPacket(
    val namespace: String,
    val instance: String,
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long
) : Packet {
    /**
     * txPower returns the received rssi in dBm.
     */
    override val txPower: Int get() = rssi
    /**
     * beaconAddress is the macAddress passed to the constructor.
     */
    override val beaconAddress: PacketAddress get() = macAddress
}
