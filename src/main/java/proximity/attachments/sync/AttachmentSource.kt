/*
 * Contract for syncing attachments and reading per-device zone contexts for a tag.
 */
package proximity.attachments.sync

import app.proximity.observer.ProximityZoneContext
import io.reactivex.Completable
import io.reactivex.Single

interface AttachmentSource {
    fun syncAttachments():Completable
    fun getAttachmentsForTag(tag:String): Single<List<ProximityZoneContext>>
}
