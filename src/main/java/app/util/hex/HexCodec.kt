/*
 * Converts bytes to upper-case hex text and to unsigned ints.
 */
package app.util.hex

object HexCodec {

    private const val HEX_DIGITS = "0123456789ABCDEF"

    @JvmStatic
    fun toHex(bytes: ByteArray): String {
        val result = StringBuffer()
        for (b in bytes) {
            // Masking before the shift keeps the sign bits out: byte 0xAB is -85, and (-85 and
            // 0xf0) ushr 4 is 10, which gives 'A'.
            result.append(HEX_DIGITS[(b.toInt() and 0xf0) ushr 4])
            result.append(HEX_DIGITS[b.toInt() and 0xf])
        }
        return result.toString()
    }

    /**
     * For example, -1 becomes 255.
     */
    @JvmStatic
    fun toUnsignedInt(b: Byte): Int = b.toInt() and 0xff
}

/**
 * Extension form of [HexCodec.toHex], upper case.
 */
fun ByteArray.toHex(): String = HexCodec.toHex(this)

/**
 * Extension form of [HexCodec.toUnsignedInt].
 */
fun Byte.toUI(): Int = HexCodec.toUnsignedInt(this)
