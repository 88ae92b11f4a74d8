/*
 * Returns a smoothed value for one new reading; implementations may keep state between calls.
 */
package g.b.h.d.tracking

interface RssiFilter {
    fun filter(pastEntriesCount: Int, entry: Double): Double
}
