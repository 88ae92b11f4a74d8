package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * One analytics event as the cloud takes it; the timestamp is in seconds.
 */
class CloudAnalyticsEvent(
    @SerializedName("type") val type: String,
    @SerializedName("packet_type") val packetType: String,
    @SerializedName("identifier") val identifier: String,
    @SerializedName("expected_distance") val expectedDistance: Double,
    @SerializedName("in_foreground") val isInForeground: Boolean,
    @SerializedName("distinct_id") val distinctId: String,
    @SerializedName("timestamp") val timestamp: String
)
