package estimote.packet

import app.bluetooth.scan.PacketTag

/**
 * Состояние General-Purpose входов/выходов маяка.
 *
 * @property pin0 состояние пина ввода-вывода 0.
 * @property pin1 состояние пина ввода-вывода 1.
 * @property pin2 состояние пина ввода-вывода 2.
 * @property pin3 состояние пина ввода-вывода 3.
 *
 */

data class EstimoteGpio (
    val pin0: Boolean,
    val pin1: Boolean,
    val pin2: Boolean,
    val pin3: Boolean,
):PacketTag
