/*
 * Loads every proximity attachment by paging through the REST API, and looks up the device
 * identifiers for a tag. Each page response is wrapped in a Page whose total page count comes from
 * the reported item count, and loadPaginated walks the page numbers in pageRange.
 */
package app.proximity.cloud

import app.paging.Page
import app.paging.loadPaginated
import com.estimote.proximity_sdk.internals.proximity.cloud.model.ProximityAttachmentCloudModel
import com.estimote.proximity_sdk.internals.proximity.cloud.model.ProximityTagResponseCloudModel
import com.estimote.proximity_sdk.internals.proximity.cloud.rest.ProximityCloudRestApi
import io.reactivex.Single
import io.reactivex.functions.Function
import kotlin.math.ceil

class CloudAttachmentSource(
    private val proximityCloudRestApi: ProximityCloudRestApi
) : AttachmentSource {

    override fun fetchAttachments(): Single<List<ProximityAttachmentCloudModel>> {
        return loadPaginated(pageRange) {
            proximityCloudRestApi.getProximityAttachments(it).map { result ->
                Page(
                    data = result.data,
                    pageNumber = result.meta.pageNumber,
                    totalPages = ceil(result.meta.totalItemCount / pageSize.toDouble()).toInt()
                )
            }
        }
    }

    override fun getDeviceIdsForTag(tag: String): Single<List<String>> {
        return proximityCloudRestApi.getDeviceIdsForTag(tag)
            .map(DeviceIdsMapper)
    }

    private object DeviceIdsMapper : Function<ProximityTagResponseCloudModel, List<String>> {
        override fun apply(it: ProximityTagResponseCloudModel): List<String> {
            return it.a().a()
        }
    }

    /**
     * Pages 1 to 100 may be requested; pageSize must match the server's page size or totalPages
     * comes out wrong.
     */
    private val pageRange = (1..100)
    private val pageSize = 100
}
