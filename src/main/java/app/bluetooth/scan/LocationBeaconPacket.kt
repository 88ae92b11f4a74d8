package app.bluetooth.scan

/**
 * Location beacon reading; rssi is a Double.
 */
interface LocationBeaconPacket : Packet {
    val major: Int
    val timeout: Interval
    val rssi: Double
    val position: Position
    val accuracy: Double
    val name: String
    val flags: Int
}
