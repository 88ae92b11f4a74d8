/*
 * Begins an operation and returns the handle that stops it.
 */
package app.bluetooth.scan

interface Startable {
    fun start(): Stoppable
}
