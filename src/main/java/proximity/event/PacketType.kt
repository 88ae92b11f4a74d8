package proximity.event

/**
 * Kind of packet an event's packetIdentifier refers to.
 */
internal enum class PacketType {
  IBEACON,
  ESTIMOTE_LOCATION
}
