package com.estimote.proximity_sdk.api

/**
 * Scan power mode of an observer.
 */
enum class f_2 {
    LOW_LATENCY,
    BALANCED,
    LOW_POWER
}
