package app.proximity.observer

import com.estimote.proximity_sdk.api.ProximityObserver
import io.reactivex.disposables.Disposable

/**
 * [ProximityObserver.Handler] that disposes the held [Disposable] when stopped.
 */
internal class ObserverHandle(
    private val disposable: Disposable
) : ProximityObserver.Handler {
    /**
     * Stopping the handler disposes the held stream and cancels its upstream work.
     */
    override fun stop() = disposable.dispose()
}
