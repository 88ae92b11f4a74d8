package app.scan.pipeline

import app.bluetooth.scan.Stoppable
import io.reactivex.disposables.Disposable

/**
 * Adapts a subscription to Stoppable; stopping only calls dispose on it.
 */
class ScanStopper(private val disposable: Disposable) : Stoppable {
    override fun stop() {
        disposable.dispose()
    }
}
