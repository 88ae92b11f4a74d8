/*
 * Holds a point as three double coordinates: x, y and z.
 */
package app.bluetooth.scan

interface Position {
    val x: Double
    val y: Double
    val z: Double
}
