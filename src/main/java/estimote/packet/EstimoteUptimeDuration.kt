/*
 * Pairs an integer amount with its TimeUnit so it can serve as an Interval.
 */
package estimote.packet

import app.bluetooth.scan.Interval
import java.util.concurrent.TimeUnit

data class EstimoteUptimeDuration(override val value: Int, val timeUnit: TimeUnit) : Interval {
    override val unit: TimeUnit
        get() = timeUnit
}
