package app.scan.pipeline

import app.bluetooth.scan.Stoppable
import i.a.w.b

/**
 * Adapts a subscription to Stoppable; stopping only calls i on it.
 */
class ScanStopper(private val disposable: b) : Stoppable {
    override fun stop() {
        disposable.i()
    }
}
