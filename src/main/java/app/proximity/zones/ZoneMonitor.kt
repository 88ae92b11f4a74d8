/*
 * Builds up zones, then starts monitoring them; the Subscription returned by start exposes only
 * dispose on the underlying Disposable.
 */
package app.proximity.zones

import io.reactivex.disposables.Disposable

interface ZoneMonitor {

    fun addZone(zone: ZoneDefinition<String>): ZoneMonitor
    fun start(): Subscription

    class Subscription(private val disposable: Disposable) {
        fun dispose() {
            disposable.dispose()
        }
    }
}
