package app.proximity.observer

import com.estimote.proximity_sdk.api.ProximityObserver
import com.estimote.proximity_sdk.api.ProximityZone
import i.a.w.b

class ProximityObserverImpl(
    private val proximityUseCase: ProximityZoneMonitor,
    private val onErrorAction: (Throwable) -> Unit,
) : ProximityObserver {

    /**
     * The vararg form only forwards to the list overload.
     */
    override fun startObserving(vararg proximityZones: ProximityZone): ProximityObserver.Handler =
        startObserving(proximityZones.asList())

    override fun startObserving(proximityZones: List<ProximityZone>): ProximityObserver.Handler {
        // Values from observeZones are ignored. Errors go only to onErrorAction.
        val subscription =
            proximityUseCase
                .observeZones(proximityZones)
                .W(i.a.c0.a.a())
                .J(i.a.v.b.a.a())
                .T(
                    { },
                    { onErrorAction(it) },
                )
        // The returned handler wraps the subscription produced by T.
        return createHandler(
            disposable = subscription,
        )
    }

    private fun createHandler(disposable: b) =
        ObserverHandle(
            disposable = disposable,
        )
}
