/*
 * Retrofit read calls for proximity data; each returns a Single that sends its request when it is
 * subscribed.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.rest

import cloud.welrolor.EstimoteCloudPage
import com.estimote.proximity_sdk.internals.proximity.cloud.model.ProximityAttachmentCloudModel
import com.estimote.proximity_sdk.internals.proximity.cloud.model.ProximityTagResponseCloudModel
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Attachments of the app's devices, page by page, and the devices carrying a tag.
 */
interface ProximityCloudRestApi {
    /**
     * Each request returns one page, so reading every attachment takes repeated calls with
     * increasing page numbers.
     */
    @GET("proximity/attachments")
    fun getProximityAttachments(@Query("page") page: Int): Single<EstimoteCloudPage<List<ProximityAttachmentCloudModel>>>

    /**
     * The tag goes into the URL path, which Retrofit percent-encodes.
     */
    @GET("proximity/tags/{tag}/devices")
    fun getDeviceIdsForTag(@Path("tag") tag: String): Single<ProximityTagResponseCloudModel>
}
