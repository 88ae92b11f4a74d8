package com.estimote.proximity_sdk.api

/**
 * Cloud credentials: a() app id, b() app token.
 */
class a(private val appId: String, private val appToken: String) {
    fun a(): String = appId
    fun b(): String = appToken
}
