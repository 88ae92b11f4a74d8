/*
 * Abstracts the current time as a Long, which the cache and the expiry policy read.
 */
package g.b.h.d.tracking

interface Timer {
    fun now(): Long
}
