/*
 * Lists four kinds of proximity event: enter, exit, unknown and heartbeat.
 */
package proximity.event

enum class ProximityEventType {
  ENTER,
  EXIT,
  UNKNOWN,
  HEARTBEAT
}
