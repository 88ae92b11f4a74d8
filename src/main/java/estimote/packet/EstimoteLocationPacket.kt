package estimote.packet

import app.bluetooth.scan.IbeaconPacket
import app.bluetooth.scan.PacketAddress

/**
 * Представляет распарсеный пакет Location Beacon.
 *
 * @property deviceId уникальный идентификатор маяка (устройства).
 * @property channel канал.
 * @property protocolVersion версия протокола.
 * @property measuredPower уровень сигнала на расстоянии одного метра от устройства.
 * @property macAddress аппаратный MAC-адрес маяка.
 * @property rssi уровень принятого сигнала в dBm.
 * @property timestamp время обнаружения пакета.
 *
 */
data class EstimoteLocationPacket (
    val deviceId: String,
    val channel: Int,
    val protocolVersion: Int,
    val measuredPower: Int,
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long
):IbeaconPacket {
    /**
     * uuid returns deviceId, so IbeaconPacket consumers get the device id where a proximity UUID
     * would be expected.
     */
    override val uuid: String
        get() = deviceId
    /**
     * minor returns measuredPower. channel and protocolVersion are not exposed through
     * IbeaconPacket.
     */
    override val minor: Int
        get() = measuredPower
    /**
     * txPower returns the received rssi in dBm.
     */
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
}
