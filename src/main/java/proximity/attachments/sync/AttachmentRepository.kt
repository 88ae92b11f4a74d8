/*
 * Serves the attachments of devices grouped under a tag and refreshes the stored attachments from
 * the cloud. buildRepository is given a cloud reader, a local reader and a local writer for
 * tag-to-device-id lookups. getAttachmentsForTag takes the device ids that lookup yields, loads
 * their attachment rows from the Room database and folds them into one ProximityZoneContext per
 * device. syncAttachments downloads every attachment, clears the stored rows and inserts the
 * downloaded set. Both paths read or write the same roomDatabase.
 */
package proximity.attachments.sync

import app.proximity.observer.ProximityZoneContext
import com.estimote.proximity_sdk.internals.proximity.repository.database.ProximityRoomDatabase
import com.estimote.proximity_sdk.internals.proximity.repository.database.c_2
import com.estimote.proximity_sdk.internals.proximity.repository.database.f_2
import io.reactivex.Completable
import io.reactivex.Single
import app.logging.AppLoggerFactory
import app.proximity.cloud.AttachmentSource as ProximityCloud
import repository.buildRepository

/**
 * Repository that encapsulates difference between reading attachments and devices from cloud, local
 * storage or both. Logic of using cache or refreshing those items is described by default behavior
 * of different streams. All components are in connection to the roomDatabase as single source of
 * all data needed by the SDK
 */

internal class AttachmentRepository(
        private val roomDatabase: ProximityRoomDatabase,
        private val proximityCloud: ProximityCloud
): proximity.attachments.sync.AttachmentSource {

    private val logger = AppLoggerFactory.getLogger(javaClass)

    /**
     * Repository of local devices that has tags
     */
    private val tagRepository = buildRepository<String, List<String>> {
        cloud {
            // Logging here only observes the Single, so counts and errors pass through unchanged
            // to the caller.
            cloudLatest { weExpect ->
                proximityCloud
                        .getDeviceIdsForTag(weExpect)
                        .doOnSuccess { devices ->
                            logger.log("Fetched ${devices.size} devices from cloud for tag $weExpect")
                        }
                        .doOnError {
                            logger.log("Unable to fetch devices from cloud for tag $weExpect")
                        }
            }
            // The freshness check answers true every time, whatever the tag or stored data.
            isFresh {
                Single.just(true)
            }
        }
        local {
            // Stored rows are reduced to distinct ids, then the Single becomes a Flowable with a
            // single emission.
            localLatest { weExpect ->
                roomDatabase
                        .s()
                        .getDeviceIdsForTag(weExpect)
                        .extractDistinctIds()
                        .toFlowable()
                        .doOnNext { devices ->
                            logger.log("Read ${devices.size} devices from local storage for tag $weExpect")
                        }
                        .doOnError {
                            logger.log("Unable to read devices from local storage for tag $weExpect")
                        }
            }
            // fromAction defers the write until subscription, and each device id becomes one f_2
            // paired with the tag.
            updateLocalData { tag, devices ->
                Completable.fromAction {
                    roomDatabase.s().a(devices.map { deviceId ->
                        f_2(deviceId, tag)
                    })
                }
            }
        }
    }

    /**
     * Example: ids [d1, d2] with stored rows only for d1 give two contexts, d1 with its attachment
     * map and d2 with an empty map.
     */
    override fun getAttachmentsForTag(tag: String): Single<List<ProximityZoneContext>> {
        return tagRepository
                .get(tag)
                .flatMap { deviceIds ->
                    roomDatabase
                            .r()
                            .b(deviceIds)
                            .groupDevicesByTag(deviceIds)
                            .toDeviceGroup(tag)
                }
    }

    /**
     * Duplicates are dropped keeping first occurrence, so a() values [x, x, y] become [x, y].
     */
    private fun Single<List<f_2>>.extractDistinctIds(): Single<List<String>> {
        return this
                .map { it.map { entry -> entry.a() } }
                .map { it.distinct() }
    }

    /**
     * Rows are grouped by their a() value; with all = [d1, d2, d3] and rows only for d1, the
     * result is d1 to its rows, d2 and d3 to empty lists, and any row key missing from all is kept
     * too.
     */
    private fun Single<List<c_2>>.groupDevicesByTag(all: List<String>): Single<Map<String, List<c_2>>> {
        return this
                .map { it.groupBy { entry -> entry.a() } }
                .map {
                    // devices without any stored attachment still get an (empty) entry
                    it + (all - it.keys).associate { device -> device to emptyList<c_2>() }
                }
    }

    /**
     * Each map key yields one context; if two rows share a b() value, toMap keeps the later c()
     * value.
     */
    private fun Single<Map<String, List<c_2>>>.toDeviceGroup(tag: String): Single<List<ProximityZoneContext>> {
        return this.map { deviceGroups ->
            deviceGroups.map { (deviceId, attachments) ->
                ProximityZoneContext(
                        deviceId, tag, attachments.map { attachmentEntity -> attachmentEntity.b() to attachmentEntity.c() }.toMap()
                )
            }
        }
    }

    /**
     * onErrorComplete turns any failure of the download or database calls into normal completion,
     * so callers never see an error.
     */
    private fun syncAllAttachmentsWithCloud(): Completable {
        val stream = proximityCloud
                .fetchAttachments()
                .flatMapCompletable { remoteAttachmentList ->
                    logger.log("Downloaded attachments for ${remoteAttachmentList.size} devices.")
                    // Each downloaded model expands into one c_2 per entry of its b() map, all
                    // carrying the model's a() value.
                    val processed = remoteAttachmentList.flatMap { proximityAttachmentCloudModel ->
                        proximityAttachmentCloudModel.b().map { entry ->
                            c_2(proximityAttachmentCloudModel.a(), entry.key, entry.value)
                        }
                    }
                    // stored attachments are replaced by the downloaded ones
                    val deletedCount = roomDatabase.r().c()
                    logger.log("Deleted old attachments for $deletedCount devices.")
                    // Insertion comes after the delete, so the downloaded rows survive the
                    // clearing step.
                    roomDatabase.r().a(processed)
                    Completable.complete()
                }
                .onErrorComplete()
        return stream
    }

    override fun syncAttachments(): Completable{
        return syncAllAttachmentsWithCloud()
    }
}
