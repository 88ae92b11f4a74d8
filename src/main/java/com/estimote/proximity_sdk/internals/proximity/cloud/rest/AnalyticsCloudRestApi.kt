/*
 * Retrofit declarations for analytics calls, each relative to the client's base URL. Every method
 * returns a Completable, so a caller learns only success or failure and any response body is
 * discarded.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.rest

import com.estimote.proximity_sdk.internals.proximity.cloud.model.CloudAnalyticsEventsBatch
import com.estimote.proximity_sdk.internals.proximity.cloud.model.CloudTelemetryBatch
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Analytics uploads: events, the start of monitoring of a device, telemetry.
 */
interface AnalyticsCloudRestApi {
    @POST("proximity/analytics/events")
    fun postAnalyticsEvents(@Body batch: CloudAnalyticsEventsBatch): Completable

    /**
     * A GET with no body and the device id in the path.
     */
    @GET("proximity/analytics/devices/{id}/monitoring")
    fun getZonesBounds(@Path("id") deviceId: String): Completable

    /**
     * Follows the same pattern as the events upload, with a telemetry batch as the body.
     */
    @POST("proximity/analytics/telemetry")
    fun postTelemetry(@Body batch: CloudTelemetryBatch): Completable
}
