/*
 * A timestamp expires once at least expirationMillis have passed. With 1000, an entry stored at
 * 5000 is expired from 6000 on.
 */
package g.b.h.d.tracking

class TimeoutExpirationPolicy(private val expirationMillis: Long, private val timer: Timer) :
    ExpirationPolicy {
    override fun isExpired(timeStamp: Long): Boolean {
        return (timer.now() - timeStamp) >= expirationMillis
    }
}
