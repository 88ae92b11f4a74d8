/*
 * Looks up a value per key; in and out let caches over broader keys or narrower values stand in.
 */
package app.scan.pipeline2

interface RssiSmootherCache<in KEY, out VALUE> {
    fun get(key: KEY): VALUE
}
