/*
 * Exposes a timestamp as a long value.
 */
package proximity.clock

interface Clock {
  val timestamp: Long
}
