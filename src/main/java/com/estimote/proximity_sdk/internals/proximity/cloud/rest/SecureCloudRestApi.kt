/*
 * Retrofit call that sends a secure frame, encoded in the URL path, and gets the decrypted packet
 * back inside a response wrapper.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.rest

import com.estimote.proximity_sdk.internals.proximity.cloud.model.DecryptedSecurePacketResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Decrypts a secure frame, given as hex.
 */
interface SecureCloudRestApi {
    @GET("proximity/secure/{payload}")
    fun decryptSecureFrame(@Path("payload") payload: String): Single<DecryptedSecurePacketResponse>
}
