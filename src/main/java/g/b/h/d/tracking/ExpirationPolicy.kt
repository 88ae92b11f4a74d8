/*
 * Decides from a stored timestamp whether a cached entry counts as expired.
 */
package g.b.h.d.tracking

interface ExpirationPolicy {
    fun isExpired(timeStamp: Long): Boolean
}
