package com.estimote.proximity_sdk.internals.proximity.repository.database

/**
 * One stored attachment: a() device id, b() key, c() value.
 */
class c_2(private val deviceId: String, private val key: String, private val value: String) {
    fun a() = deviceId
    fun b() = key
    fun c() = value
}
