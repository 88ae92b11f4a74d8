/*
 * Supplies wall-clock time in milliseconds since the epoch for the expiry checks.
 */
package g.b.h.d.tracking

class SystemTimer : Timer {
    override fun now(): Long {
        return System.currentTimeMillis()
    }
}
