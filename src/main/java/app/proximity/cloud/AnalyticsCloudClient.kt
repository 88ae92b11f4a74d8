/*
 * Converts proximity analytics events and scanned packets into cloud request models and sends them
 * through the REST API, returning a Completable for each upload or fetch. Each call is subscribed
 * on the IO scheduler and its result is delivered on the Android main thread, and no request goes
 * out until the caller subscribes. Private extensions do the mapping: enum names become lowercase
 * text, intervals become milliseconds and event timestamps become strings of seconds.
 */
package app.proximity.cloud

import app.bluetooth.scan.Interval
import app.bluetooth.scan.ProximityPacket
import com.estimote.proximity_sdk.internals.proximity.cloud.model.CloudAnalyticsEvent
import com.estimote.proximity_sdk.internals.proximity.cloud.model.CloudAnalyticsEventsBatch
import com.estimote.proximity_sdk.internals.proximity.cloud.model.CloudTelemetryBatch
import com.estimote.proximity_sdk.internals.proximity.cloud.model.CloudTelemetryModel
import com.estimote.proximity_sdk.internals.proximity.cloud.model.Motion
import com.estimote.proximity_sdk.internals.proximity.cloud.model.Vector
import com.estimote.proximity_sdk.internals.proximity.cloud.model.Warnings
import com.estimote.proximity_sdk.internals.proximity.cloud.rest.AnalyticsCloudRestApi
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import proximity.api.ProximityApi
import proximity.event.ProximityAnalyticsEvent
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class AnalyticsCloudClient(
    private val analyticsCloudRestApi: AnalyticsCloudRestApi
) : ProximityApi {

    override fun uploadEvents(events: List<ProximityAnalyticsEvent>): Completable {
        // The whole list goes out as one batch; an empty list still posts a batch with no events.
        return analyticsCloudRestApi.postAnalyticsEvents(CloudAnalyticsEventsBatch(events.toCloudEvents()))
            .subscribeOnIo()
            .observeOnMain()
    }

    override fun fetchByIdentifier(deviceId: String): Completable {
        return analyticsCloudRestApi.getZonesBounds(deviceId)
            .subscribeOnIo()
            .observeOnMain()
    }

    override fun uploadPacket(telemetryFull: ProximityPacket, timestamp: Long): Completable {
        // Each telemetry upload wraps exactly one packet in a single-element batch and uses the
        // caller's timestamp, not a time read here.
        return analyticsCloudRestApi.postTelemetry(CloudTelemetryBatch(listOf(telemetryFull.toCloudTelemetry(timestamp))))
            .subscribeOnIo()
            .observeOnMain()
    }

    private fun List<ProximityAnalyticsEvent>.toCloudEvents(): List<CloudAnalyticsEvent> {
        return map {
            CloudAnalyticsEvent(
                it.eventType.name.lowercase(Locale.getDefault()),
                it.packetType.name.lowercase(Locale.getDefault()),
                it.packetIdentifier,
                it.expectedDistance,
                it.isInForeground,
                it.distinctId,
                it.timestampMillis.formatSeconds()
            )
        }
    }

    private fun Completable.subscribeOnIo(): Completable {
        return subscribeOn(Schedulers.io())
    }

    private fun Completable.observeOnMain(): Completable {
        return this.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Accuracy and ambient light are cut to Int by toInt, which drops any fraction, and Warnings
     * is always sent as (false, false).
     */
    private fun ProximityPacket.toCloudTelemetry(timestamp: Long): CloudTelemetryModel {
        return CloudTelemetryModel(
            identifier.lowercase(Locale.getDefault()),
            Vector(distance.minDistance, distance.maxDistance, distance.averageDistance),
            Vector(position.x, position.y, position.z),
            Motion(
                isConnectable,
                this.timeoutMillis.toMillis(),
                this.interval.toMillis()
            ),
            accuracy.toInt(),
            ambientLightInLux.toInt(),
            major,
            this.timeout.toMillis(),
            timestamp,
            Warnings(false, false)
        )
    }

    private fun Interval.toMillis(): Long {
        // Converts the value from its own unit to milliseconds, so 2 SECONDS gives 2000;
        // TimeUnit.convert drops any fraction of a millisecond and clamps to the Long limits on
        // overflow.
        return TimeUnit.MILLISECONDS.convert(value.toLong(), unit)
    }

    private fun Long.formatSeconds(): String {
        // Moves the millisecond count three places to get seconds, then rounds half-up to two
        // decimals: 1234567 becomes 1234.567 and then "1234.57".
        return BigDecimal.valueOf(this).movePointLeft(3).setScale(2, BigDecimal.ROUND_HALF_UP)
            .toString()
    }
}
