/*
 * Page metadata: the page number and total item count, keyed for JSON.
 */
package cloud.welrolor

import com.google.gson.annotations.SerializedName

data class EstimoteCloudPageMeta
internal constructor(
    @SerializedName("page") val pageNumber: Int,
    @SerializedName("total_count") val totalItemCount: Int
)
