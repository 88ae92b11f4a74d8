/*
 * Lists the two packet kinds that an analytics event can name.
 */
package proximity.event

enum class PacketType {
  IBEACON,
  ESTIMOTE_LOCATION
}
