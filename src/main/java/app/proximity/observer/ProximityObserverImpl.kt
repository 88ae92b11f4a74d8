/*
 * Connects the ProximityObserver interface to a ProximityZoneMonitor. The zones are passed to
 * observeZones, and the stream is subscribed on the computation scheduler with results delivered
 * on the Android main thread. The subscription is wrapped in an ObserverHandle for the caller.
 * Emitted items are discarded, and only errors reach the onErrorAction given at construction.
 */
package app.proximity.observer

import com.estimote.proximity_sdk.api.ProximityObserver
import com.estimote.proximity_sdk.api.ProximityZone
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProximityObserverImpl(
    private val proximityUseCase: ProximityZoneMonitor,
    private val onErrorAction: (Throwable) -> Unit,
) : ProximityObserver {

    /**
     * Wraps the vararg array as a list and delegates, so both overloads share one subscription
     * path.
     */
    override fun startObserving(vararg proximityZones: ProximityZone): ProximityObserver.Handler =
        startObserving(proximityZones.asList())

    override fun startObserving(proximityZones: List<ProximityZone>): ProximityObserver.Handler {
        val subscription =
            proximityUseCase
                .observeZones(proximityZones)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { },
                    { onErrorAction(it) },
                )
        // The returned handler wraps the subscription produced by subscribe.
        return createHandler(
            disposable = subscription,
        )
    }

    private fun createHandler(disposable: Disposable) =
        ObserverHandle(
            disposable = disposable,
        )
}
