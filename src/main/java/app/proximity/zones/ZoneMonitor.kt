package app.proximity.zones

import i.a.w.b

interface ZoneMonitor {

    fun addZone(zone: ZoneDefinition<String>): ZoneMonitor
    fun start(): Subscription

    /**
     * Wraps the single handle that start builds from every monitor added so far.
     */
    class Subscription(private val disposable: b) {
        fun dispose() {
            disposable.i()
        }
    }
}
