/*
 * Request body for postTelemetry; Gson writes the readings under the "telemetry" key.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

class CloudTelemetryBatch(@SerializedName("telemetry") val telemetry: List<CloudTelemetryModel>)
