/*
 * Holds events until full, hands out a batch, and removes sent events.
 */
package app.analytics.pipeline

interface EventBuffer<T : proximity.listener.EventVisitable> {
    fun isFull(): Boolean

    fun remove(event: T)

    fun takeBatch(): kotlin.collections.List<T>

    fun add(event: T)
}
