package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * The devices carrying one tag: a().a() lists their ids.
 */
class ProximityTagResponseCloudModel(@SerializedName("data") private val data: Devices) {
    fun a() = data

    class Devices(@SerializedName("identifiers") private val identifiers: List<String>) {
        fun a() = identifiers
    }
}
