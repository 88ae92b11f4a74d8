/*
 * Builds a ProximityObserver by initializing ProximityServiceHolder with the context, the two
 * credential values and the configuration. It then registers itself so that the holder can set
 * proximityObserver.
 */
package app.proximity.observer

import android.content.Context
import app.proximity.di.ProximityServiceHolder
import com.estimote.proximity_sdk.api.ProximityObserver
import com.estimote.proximity_sdk.api.a
import com.estimote.proximity_sdk.api.c_2

class ProximityObserverFactory(
    private val applicationContext: Context,
    private val estimoteCloudCredentials: a,
    private val configuration: c_2
) {
    lateinit var proximityObserver: ProximityObserver

    fun createObserver(): ProximityObserver {
        // Sets up the holder with the credentials, then lets it fill in [proximityObserver].
        ProximityServiceHolder.init(
            applicationContext,
            estimoteCloudCredentials.a(),
            estimoteCloudCredentials.b(),
            configuration
        )
        ProximityServiceHolder.register(this)
        // Throws UninitializedPropertyAccessException if registering did not set
        // proximityObserver.
        return proximityObserver
    }
}
