package estimote.packet

import app.bluetooth.scan.PacketAddress

/**
 * Представляет MAC- адрес маяка в реальности.
 *
 * @property address строковое представление MAC-адреса маяка.
 *
 */
data class EstimoteMacAddress (
    override val address:String,
):PacketAddress
