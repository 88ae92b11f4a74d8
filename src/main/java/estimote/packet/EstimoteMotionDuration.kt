/*
 * Pairs an integer motion length with its TimeUnit, exposed through Interval's value and unit.
 */
package estimote.packet

import app.bluetooth.scan.Interval
import java.util.concurrent.TimeUnit

data class EstimoteMotionDuration(override val value: Int, val timeUnit: TimeUnit): Interval {
    override val unit: TimeUnit
        get() = timeUnit
}
