/*
 * Enumerates eight beacon kinds, with UNKNOWN as the last entry.
 */
package app.bluetooth.scan

enum class BeaconType {
    PROXIMITY_TAG,
    LOCATION_BEACON,
    PROXIMITY_BEACON,
    UWB_BEACON,
    LTE_BEACON,
    NEARABLE,
    MIRROR,
    UNKNOWN
}
