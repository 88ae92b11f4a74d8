/*
 * Request body for postAnalyticsEvents; Gson writes the list under the "events" key.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.model

import com.google.gson.annotations.SerializedName

class CloudAnalyticsEventsBatch(@SerializedName("events") val events: List<CloudAnalyticsEvent>)
