/*
 * Converts bytes to lowercase hex, two digits per byte with the high nibble first.
 */
package app.hex

fun ByteArray.bytesToHex(): String {
  return this
    .map(::byteToHex)
    .reduce(String::plus)
}

fun byteToHex(b: Byte): String = highNibble(b).toString() + lowNibble(b).toString()

private fun lowNibble(b: Byte): Char = hexDigits[b.toInt() and 0xF]

/**
 * Masking before the shift drops sign extension: byte -1 masks to 0xf0, which shifts to 15, digit
 * f.
 */
private fun highNibble(b: Byte): Char = hexDigits[(b.toInt() and 0xf0) ushr 4]

private val hexDigits = "0123456789abcdef".toCharArray()
