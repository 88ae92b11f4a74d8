/*
 * Carries the motion, acceleration, pin-tag and pressure readings of one frame A packet and
 * presents them through ProximityBeaconPacket, where each interface property just returns one
 * constructor field with no conversion or validation.
 */
package estimote.packet

import app.bluetooth.scan.BeaconDistanceStats
import app.bluetooth.scan.Interval
import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.PacketTag
import app.bluetooth.scan.ProximityBeaconPacket

data class EstimoteTelemetryFrameAPacket(
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long,
    val shortId: String,
    val acceleration: BeaconDistanceStats,
    val motionState: Boolean,
    val currentMotionDuration: Interval,
    val previousMotionDuration: Interval,
    val gpio: PacketTag,
    val pressure: Double
) : ProximityBeaconPacket {
    /**
     * These overrides are getters rather than constructor properties, so the data class's equals,
     * hashCode and copy depend only on the constructor fields.
     */
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
    /**
     * interval returns the previous motion duration, while timeout below returns the current one.
     */
    override val interval: Interval
        get() = previousMotionDuration
    override val isConnectable: Boolean
        get() = motionState
    override val distance: BeaconDistanceStats
        get() = acceleration
    override val serial: String
        get() = shortId
    override val timeout: Interval
        get() = currentMotionDuration
    override val range: Double
        get() = pressure
    override val tag: PacketTag
        get() = gpio
}
