package app.proximity.cloud

import com.estimote.proximity_sdk.internals.proximity.cloud.model.ProximityAttachmentCloudModel
import io.reactivex.Single

/**
 * Common interface for instances serving as repositories of Proximity Attachments.
 *
 * @see CloudAttachmentSource
 */
interface AttachmentSource {

    /**
     * Fetches Proximity Attachments from whichever source relevant instance was designed for.
     *
     * @return [Single] stream emitting Proximity Attachments.
     */
    fun fetchAttachments(): Single<List<ProximityAttachmentCloudModel>>

    /**
     * Fetches identifiers for beacon matching given tag.
     *
     * @return [Single] stream emitting list of identifiers matching given tag.
     */
    fun getDeviceIdsForTag(tag: String): Single<List<String>>
}
