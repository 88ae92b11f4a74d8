/*
 * Immutable value holder implementing e_2. Its a(), b() and getTag() return the constructor's
 * deviceId, attachments and tag. Equality and hashing use all three fields.
 */
package app.proximity.observer

import com.estimote.proximity_sdk.api.e_2

class ProximityZoneContext(
    private val deviceId: String,
    private val tag: String,
    private val attachments: Map<String, String>,
) : e_2 {
    override fun a() = deviceId
    override fun b() = attachments
    override fun getTag() = tag

    /**
     * Another context is read through a(), getTag() and b(), so the comparison matches hashCode's
     * field set.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other !is ProximityZoneContext -> false
        deviceId != other.a() || tag != other.getTag() ||
            attachments != other.b() -> false

        else -> true
    }

    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + tag.hashCode()
        result = 31 * result + attachments.hashCode()
        return result
    }

    override fun toString() =
        "EstimoteProximityZoneContext(deviceId=$deviceId, tag=$tag, attachments=$attachments)"
}
