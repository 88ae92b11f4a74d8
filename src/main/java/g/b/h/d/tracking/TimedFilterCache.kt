/*
 * Builds caches that give each String key its own KalmanRssiFilter. A filter is discarded, and
 * later recreated fresh, once its key goes 1000 ms without a read.
 */
package g.b.h.d.tracking

import app.scan.pipeline2.RssiSmootherCache

class TimedFilterCache(private val timer : Timer) {
    fun createCache(): RssiSmootherCache<String, RssiFilter> {
        return ExpiringCache(
            timer = timer,
            loader = { KalmanRssiFilter() },
            expirationPolicy = TimeoutExpirationPolicy(1000, timer)
        )
    }
}
