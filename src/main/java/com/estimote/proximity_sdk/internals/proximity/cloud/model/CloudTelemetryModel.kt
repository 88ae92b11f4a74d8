package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * One telemetry reading of a device as the cloud takes it.
 */
class CloudTelemetryModel(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("acceleration") val acceleration: Vector,
    @SerializedName("magnetometer") val magnetometer: Vector,
    @SerializedName("motion") val motion: Motion,
    @SerializedName("temperature") val temperature: Int,
    @SerializedName("ambient_light") val ambientLight: Int,
    @SerializedName("battery") val battery: Int,
    @SerializedName("uptime") val uptime: Long,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("warnings") val warnings: Warnings
)
