/*
 * Motion part of a telemetry reading: whether the device is moving now, plus its current and
 * previous duration values.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

class Motion(
    @SerializedName("in_motion") val inMotion: Boolean,
    @SerializedName("current_duration") val currentDuration: Long,
    @SerializedName("previous_duration") val previousDuration: Long
)
