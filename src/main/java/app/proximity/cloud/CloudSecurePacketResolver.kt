/*
 * Resolves an encrypted telemetry packet into a location by sending its payload, hex-encoded, to
 * the secure cloud API. The decrypted response is checked for the LOCATION frame type before it is
 * mapped to a ResolvedLocation. Any other type fails the Single with WrongFrameTypeException. The
 * request runs on the IO scheduler and the result is delivered on the Android main thread.
 */
package app.proximity.cloud

import app.bluetooth.scan.TelemetryPacket
import app.util.hex.HexCodec
import com.estimote.proximity_sdk.internals.exception.WrongFrameTypeException
import com.estimote.proximity_sdk.internals.proximity.cloud.model.DecryptedSecurePacket
import com.estimote.proximity_sdk.internals.proximity.cloud.model.DecryptedSecurePacketResponse
import com.estimote.proximity_sdk.internals.proximity.cloud.model.ResolvedEstimoteLocation
import com.estimote.proximity_sdk.internals.proximity.cloud.model.SecureFrameType
import com.estimote.proximity_sdk.internals.proximity.cloud.rest.SecureCloudRestApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class CloudSecurePacketResolver(
    private val api: SecureCloudRestApi
) : SecurePacketResolver<ResolvedEstimoteLocation> {

    override fun resolvePacket(packet: TelemetryPacket): Single<ResolvedEstimoteLocation> {
        return api.decryptSecureFrame(HexCodec.toHex(packet.payload))
            .doOnSuccess(FrameTypeChecker)
            .map { toLocation(it.a()) }
            .subscribeIo()
            .observeMain()
    }

    private object FrameTypeChecker : Consumer<DecryptedSecurePacketResponse> {
        override fun accept(response: DecryptedSecurePacketResponse) {
            if (response.a().c() !== SecureFrameType.LOCATION) {
                // Throwing inside doOnSuccess turns the success into an error for the subscriber.
                throw WrongFrameTypeException(
                    "Wrong frame type for resolved secure packet: " +
                        response.a().c()
                )
            }
        }
    }

    private fun <T> Single<T>.subscribeIo(): Single<T> {
        return subscribeOn(Schedulers.io())
    }

    private fun <T> Single<T>.observeMain(): Single<T> {
        return observeOn(AndroidSchedulers.mainThread())
    }

    private fun toLocation(packet: DecryptedSecurePacket): ResolvedEstimoteLocation {
        return ResolvedLocation(packet)
    }

    /**
     * Reads the four values from the decrypted packet once, when it is built; the accessors only
     * return those stored values.
     */
    internal class ResolvedLocation(packet: DecryptedSecurePacket) : ResolvedEstimoteLocation {

        override fun l(): Int {
            return minor
        }

        override fun getProtocolVersion(): Int {
            return protocolVersion
        }

        override fun a(): String {
            return locationIdentifier
        }

        override fun b(): Int {
            return major
        }

        /**
         * The version is scaled by ten and made an Int, so a fractional value is truncated toward
         * zero and 1.25 becomes 12.
         */
        private val protocolVersion = (packet.e() * 10).toInt()
        private val locationIdentifier = packet.b()
        private val minor = packet.d()
        private val major = packet.a()
    }
}
