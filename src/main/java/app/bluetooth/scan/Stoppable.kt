/*
 * Handle for halting a started operation; stop() does nothing unless overridden.
 */
package app.bluetooth.scan

interface Stoppable {

    fun stop() {}
}
