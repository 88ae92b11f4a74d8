package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * The attachments of one device: a() device id, b() key/value pairs.
 */
class ProximityAttachmentCloudModel(
    @SerializedName("identifier") private val identifier: String,
    @SerializedName("payload") private val payload: Map<String, String>
) {
    fun a() = identifier
    fun b() = payload
}
