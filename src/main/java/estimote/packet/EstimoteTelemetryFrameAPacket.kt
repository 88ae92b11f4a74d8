package estimote.packet

import app.bluetooth.scan.BeaconDistanceStats
import app.bluetooth.scan.Interval
import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.PacketTag
import app.bluetooth.scan.ProximityBeaconPacket

/**
 * Holds the motion fields of telemetry under shortId. Light, temperature, uptime and battery
 * values are carried by EstimoteTelemetryFrameBPacket instead.
 */
data class EstimoteTelemetryFrameAPacket(
    override val macAddress: PacketAddress,
    override val rssi: Int,
    override val timestamp: Long,
    override val shortId: String,
    override val acceleration: BeaconDistanceStats,
    override val motionState: Boolean,
    override val currentMotionDuration: Interval,
    override val previousMotionDuration: Interval,
    override val gpio: PacketTag,
    override val pressure: Double
) : ProximityBeaconPacket
