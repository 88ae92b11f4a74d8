package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress
import java.util.UUID

/**
 * Представляет распарсеный пакет iBeacon с информацией от маяка.
 *
 * @property proximityUUID глобальный идентификатор маяка.
 * @property major идентификатор группы маяков (мажор).
 * @property minor идентификатор экземпляра маяка (минор).
 * @property macAddress аппаратный MAC-адрес маяка.
 * @property measuredPower уровень сигнала на расстоянии 1 метр от маяка.
 * @property rssi уровень принятого сигнала по Bluetooth (измеренное значение в dBm).
 * @property timestamp время обнаружения пакета.
 *
 */
data class BeaconPacket(
    val proximityUUID: UUID,
    val major: Int,
    val minor: Int,
    val macAddress: PacketAddress,
    val measuredPower: Int,
    val rssi: Int,
    override val timestamp: Long
) : Packet {
    /**
     * Packet consumers get the received rssi in dBm as txPower. The 1 m measuredPower can only be
     * read from BeaconPacket itself.
     */
    override val txPower: Int get() = rssi
    /**
     * Returns the same macAddress object the constructor was given.
     */
    override val beaconAddress: PacketAddress get() = macAddress
}
