/*
 * Carries one decoded nearable advertisement: identity, versions, temperature, battery voltage,
 * acceleration on three axes and motion timing, plus link data. Like the other packets, it answers
 * Packet's txPower with rssi and beaconAddress with macAddress.
 */
package estimote.packet

import app.bluetooth.scan.Packet
import app.bluetooth.scan.PacketAddress

/**
 * The motion-state durations are whole seconds in Int, while txPowerLevel and advertisingChannel
 * stay raw Bytes, separate from the rssi-backed txPower below.
 */
data class EstimoteNearablePacket(val deviceId: String,
                                  val hardwareVersion: String,
                                  val softwareVersion: String,
                                  val temperature: Double,
                                  val batteryVoltage: Double,
                                  val isMoving: Boolean,
                                  val xAcceleration: Double,
                                  val yAcceleration: Double,
                                  val zAcceleration: Double,
                                  val currentMotionStateSeconds: Int,
                                  val previousMotionStateSeconds: Int,
                                  val txPowerLevel: Byte,
                                  val advertisingChannel: Byte,
                                  val macAddress: PacketAddress,
                                  val rssi: Int,
                                  override val timestamp: Long) : Packet {
    override val txPower: Int
        get() = rssi
    override val beaconAddress: PacketAddress
        get() = macAddress
}
