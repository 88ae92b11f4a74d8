package app.bluetooth.scan

/**
 * Location beacon reading; ambientLightInLux is a Double.
 */
interface LocationBeaconPacket : Packet {
    val major: Int
    val timeout: Interval
    val ambientLightInLux: Double
    val position: Position
    val accuracy: Double
    val name: String
    val flags: Int
}
