package com.estimote.proximity_sdk.internals.proximity.repository.database

/**
 * Stored pairing of a device with a tag: a() device id.
 */
class f_2(private val deviceId: String, val tag: String) {
    fun a() = deviceId
}
