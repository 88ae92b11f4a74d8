package estimote.packet

import app.bluetooth.scan.Interval
import app.bluetooth.scan.LocationBeaconPacket
import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.Position

/**
 * Holds the environmental and power fields under shortId. Units are in the names: lux, degrees
 * Celsius, millivolts, and battery level as a percentage.
 */
data class EstimoteTelemetryFrameBPacket(
    override val macAddress: PacketAddress,
    override val rssi: Int,
    override val timestamp: Long,
    override val shortId: String,
    override val magnetometer: Position,
    override val ambientLightInLux: Double,
    override val uptime: Interval,
    override val temperatureInCelsiusDegrees: Double,
    override val batteryVoltageInMilliVolts: Int,
    override val batteryLevelPercentage: Int
) : LocationBeaconPacket
