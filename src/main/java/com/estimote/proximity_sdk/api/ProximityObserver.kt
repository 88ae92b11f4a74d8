package com.estimote.proximity_sdk.api

/**
 * Observes proximity zones; each call returns the handler that ends that observation.
 */
interface ProximityObserver {
    fun startObserving(vararg proximityZones: ProximityZone): Handler
    fun startObserving(proximityZones: List<ProximityZone>): Handler

    interface Handler {
        fun stop()
    }
}
