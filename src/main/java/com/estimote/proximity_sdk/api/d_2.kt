/*
 * Builds a zone in two steps. The outer object holds the tag, and its a() checks the tag and
 * starts the inner builder with a fixed 1.0 m trigger distance. The inner builder holds the
 * actions until its a() creates the ProximityZone.
 */
package com.estimote.proximity_sdk.api

/**
 * Zone builder: a(tag) picks the tag, a() the near range, then [d_2.a] takes the actions and
 * builds the zone.
 */
class d_2 {
    private var tag: String? = null

    fun a(tag: String): d_2 {
        this.tag = tag
        return this
    }

    /**
     * Throws IllegalStateException when a(tag) was not called first. For example,
     * d_2().a("door").a().a() gives a zone tagged "door" at 1.0 m.
     */
    fun a(): a = d_2.a(tag ?: throw IllegalStateException("Zone tag must be set"), NEAR_RANGE_METERS)

    class a internal constructor(private val tag: String, private val desiredMeanTriggerDistance: Double) {
        // Each action defaults to a no-op, so an action that was never set does nothing when it
        // fires.
        private var onEnterAction: (List<e_2>) -> Unit = {}
        private var onExitAction: (List<e_2>) -> Unit = {}
        private var onContextChangeAction: (Set<e_2>) -> Unit = {}

        fun b(onContextChange: (Set<e_2>) -> Unit): a {
            onContextChangeAction = onContextChange
            return this
        }

        fun a(): ProximityZone =
            ProximityZone(tag, desiredMeanTriggerDistance, onEnterAction, onExitAction, onContextChangeAction)
    }

    companion object {
        private const val NEAR_RANGE_METERS = 1.0
    }
}
