/*
 * Telemetry warning flags, which Gson maps from the "firmware" and "clock" keys.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

class Warnings(
    @SerializedName("firmware") val firmware: Boolean,
    @SerializedName("clock") val clock: Boolean
)
