package estimote.packet

import app.bluetooth.scan.BeaconType
import app.bluetooth.scan.IdentifiedBeacon
import app.bluetooth.scan.PacketAddress

/**
 * Состояние маяка с дополнительной конфигурацией.
 *
 * @property deviceId идентификатор устройства.
 * @property deviceType тип устройства.
 * @property bootloaderVersion версия загрузчика.
 * @property appVersion версия прошивки.
 * @property shakeToConnect разрешено ли подключение путём встряхивания.
 * @property isButtonPressed нажата ли кнопка маяка.
 * @property nearToConnect разрешено ли подключение при близкой дистанции.
 * @property macAddress аппаратный MAC-адрес маяка.
 * @property rssi уровень сигнала в dBm.
 * @property timestamp время обнаружения сигнала.
 *
 */
data class EstimoteConnectivityPacket (
    val deviceId: String,
    val deviceType: BeaconType,
    val bootloaderVersion: String,
    val appVersion: String,
    val shakeToConnect: Boolean,
    val isButtonPressed: Boolean,
    val nearToConnect: Boolean,
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long
):IdentifiedBeacon {
    /**
     * identifier returns deviceId unchanged. Packets with equal deviceId report the same
     * identifier whatever their flags, versions or rssi.
     */
    override val identifier: String
        get() = deviceId
    /**
     * txPower returns the received rssi in dBm.
     */
    override val txPower: Int
        get() = rssi
    /**
     * beaconAddress is the macAddress passed to the constructor.
     */
    override val beaconAddress: PacketAddress
        get() = macAddress

}
