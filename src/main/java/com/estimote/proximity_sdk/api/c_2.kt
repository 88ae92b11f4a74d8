package com.estimote.proximity_sdk.api

/**
 * Observer configuration: scan power mode and where observation errors go.
 */
class c_2(
    val scanPowerMode: f_2,
    val onErrorAction: (Throwable) -> Unit
)
