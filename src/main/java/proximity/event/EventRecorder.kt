/*
 * Receives enter, exit, heartbeat, move and unknown notices per beacon; every one except unknown
 * includes a distance.
 */
package proximity.event

interface EventRecorder {
  fun onEnter(beaconInSight: String, distance: Double)
  fun onExit(beaconInSight: String, distance: Double)
  fun onHeartbeat(beaconInSight: String, distance: Double)
  fun onUnknown(beaconInSight: String)
  fun onMove(beaconInSight: String, distance: Double)
}
