/*
 * Collects an error handler and a scan power mode. build() wraps them in a c_2 and passes that,
 * with the application context and the credentials, to ProximityObserverFactory.
 */
package com.estimote.proximity_sdk.api

import android.content.Context
import app.proximity.observer.ProximityObserverFactory

/**
 * Builds a [ProximityObserver] for the given cloud credentials.
 */
class ProximityObserverBuilder(private val context: Context, private val credentials: a) {
    /**
     * Defaults to a no-op, so errors are dropped unless onError is called.
     */
    private var onErrorAction: (Throwable) -> Unit = {}
    /**
     * Stays BALANCED unless withLowLatencyPowerMode is called; this builder offers no way to
     * choose LOW_POWER.
     */
    private var scanPowerMode = f_2.BALANCED

    fun onError(onError: (Throwable) -> Unit): ProximityObserverBuilder {
        onErrorAction = onError
        return this
    }

    fun withLowLatencyPowerMode(): ProximityObserverBuilder {
        scanPowerMode = f_2.LOW_LATENCY
        return this
    }

    /**
     * Settings are read when build runs, so later builder calls do not change an observer that was
     * already built.
     */
    fun build(): ProximityObserver =
        ProximityObserverFactory(context.applicationContext, credentials, c_2(scanPowerMode, onErrorAction))
            .createObserver()
}
