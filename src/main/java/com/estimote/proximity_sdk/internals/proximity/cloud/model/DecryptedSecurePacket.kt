package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * A secure frame as the cloud decrypted it: a() major, b() device id, c() frame type, d() minor,
 * e() protocol version.
 */
class DecryptedSecurePacket(
    @SerializedName("major") private val major: Int,
    @SerializedName("identifier") private val identifier: String,
    @SerializedName("frame_type") private val frameType: SecureFrameType,
    @SerializedName("minor") private val minor: Int,
    @SerializedName("version") private val version: Double
) {
    fun a() = major
    fun b() = identifier
    fun c() = frameType
    fun d() = minor
    fun e() = version
}
