package proximity.clock

/**
 * Supplies the current time as a Long; this interface fixes no unit.
 */
internal interface Clock {
  val timestamp: Long
}
