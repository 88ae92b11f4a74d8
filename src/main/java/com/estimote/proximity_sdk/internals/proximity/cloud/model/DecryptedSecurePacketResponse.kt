/*
 * Gson wrapper of the decrypt reply; a() returns the packet held in its "data" field.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

class DecryptedSecurePacketResponse(@SerializedName("data") private val data: DecryptedSecurePacket) {
    fun a() = data
}
