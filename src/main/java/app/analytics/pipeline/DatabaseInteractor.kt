/*
 * The storage the event buffer builds on: insert, count, read oldest and delete.
 */
package app.analytics.pipeline

interface DatabaseInteractor<T : proximity.listener.EventVisitable> {
    fun insert(event: T)

    fun deleteOldest()

    fun readOldest(limit: Int): kotlin.collections.List<T>

    fun count(): Int

    fun deleteEvent(event: T)
}
