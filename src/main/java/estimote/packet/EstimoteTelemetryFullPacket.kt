package estimote.packet

import app.bluetooth.scan.BeaconDistanceStats
import app.bluetooth.scan.Interval
import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.PacketTag
import app.bluetooth.scan.Position
import app.bluetooth.scan.ProximityPacket

/**
 * Holds the fields of both frame A and frame B under identifier instead of shortId.
 * batteryLevelPercentage, gpio and pressure are not overrides, so only this concrete type exposes
 * them.
 */
data class EstimoteTelemetryFullPacket(
    override val macAddress: PacketAddress,
    override val rssi: Int,
    override val timestamp: Long,
    override val identifier: String,
    override val magnetometer: Position,
    override val ambientLightInLux: Double,
    override val uptime: Interval,
    override val temperatureInCelsiusDegrees: Double,
    override val batteryVoltageInMilliVolts: Int,
    val batteryLevelPercentage: Int,
    override val acceleration: BeaconDistanceStats,
    override val motionState: Boolean,
    override val currentMotionDuration: Interval,
    override val previousMotionDuration: Interval,
    val gpio: PacketTag,
    val pressure: Double
) : ProximityPacket
