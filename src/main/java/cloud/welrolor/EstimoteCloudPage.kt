/*
 * One result page, pairing its meta information with the deserialized data.
 */
package cloud.welrolor

import com.google.gson.annotations.SerializedName

data class EstimoteCloudPage<out DATA_TYPE>
internal constructor(
    @SerializedName("meta") val meta: EstimoteCloudPageMeta,
    @SerializedName("data") val data: DATA_TYPE
)
