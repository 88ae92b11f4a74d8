/*
 * Keeps one value per key, paired with the time it was last stored. Entries the policy reports as
 * expired are dropped, and replacements are created with loader.
 */
package g.b.h.d.tracking

import app.scan.pipeline2.RssiSmootherCache

class ExpiringCache<KEY, VALUE>(
    private val timer: Timer,
    private val loader: (KEY) -> VALUE,
    private val expirationPolicy: ExpirationPolicy
) : RssiSmootherCache<KEY, VALUE> {
    private val cache = mutableMapOf<KEY, Pair<Long, VALUE>>()

    /**
     * Every read first purges all expired entries. It then either loads a fresh value or re-puts
     * the cached one with the current time. With a time-based policy, each read therefore restarts
     * the entry's countdown.
     */
    override operator fun get(key: KEY): VALUE {
        evictExpired()

        val value = cache[key]

        return if (value == null || expirationPolicy.isExpired(value.first))
            loadValue(key)
        else cacheAndReturn(key, value.second)
    }

    private fun loadValue(key: KEY): VALUE {
        val value = loader(key)
        put(key, value)
        return value
    }

    private fun cacheAndReturn(key: KEY, value: VALUE): VALUE {
        put(key, value)
        return value
    }

    fun put(key: KEY, value: VALUE) {
        cache[key] = timer.now() to value
    }

    fun evictExpired() {
        val iterator = cache.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (expirationPolicy.isExpired(next.value.first)) {
                iterator.remove()
            }
        }
    }
}
