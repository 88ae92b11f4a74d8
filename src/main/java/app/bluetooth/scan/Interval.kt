/*
 * Pairs an integer amount with its TimeUnit to express a duration.
 */
package app.bluetooth.scan

import java.util.concurrent.TimeUnit

interface Interval {
    val value: Int
    val unit: TimeUnit
}
