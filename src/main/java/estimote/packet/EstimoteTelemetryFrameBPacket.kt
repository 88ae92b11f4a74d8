/*
 * Carries the magnetometer, light, uptime, temperature and battery readings of one frame B packet
 * and exposes them through LocationBeaconPacket. Every override returns one constructor field
 * unchanged, and ambientLightInLux and timestamp are constructor overrides that take part in
 * equality.
 */
package estimote.packet

import app.bluetooth.scan.Interval
import app.bluetooth.scan.LocationBeaconPacket
import app.bluetooth.scan.PacketAddress
import app.bluetooth.scan.Position

data class EstimoteTelemetryFrameBPacket(
    val macAddress: PacketAddress,
    val rssi: Int,
    override val timestamp: Long,
    val shortId: String,
    val magnetometer: Position,
    override val ambientLightInLux: Double,
    val uptime: Interval,
    val temperatureInCelsiusDegrees: Double,
    val batteryVoltageInMilliVolts: Int,
    val batteryLevelPercentage: Int
) : LocationBeaconPacket {
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
    /**
     * major returns the battery voltage and flags returns the battery percentage. Both are plain
     * Ints with no range check, so callers get whatever was passed in.
     */
    override val major: Int
        get() = batteryVoltageInMilliVolts
    override val timeout: Interval
        get() = uptime
    override val position: Position
        get() = magnetometer
    override val accuracy: Double
        get() = temperatureInCelsiusDegrees
    override val name: String
        get() = shortId
    override val flags: Int
        get() = batteryLevelPercentage
}
