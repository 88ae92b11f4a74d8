package app.sdk.proximity.core.observer.filter

/**
 * Keeps which devices of one zone are inside. Devices the predicate rejects change nothing.
 * The zone is entered with its first device and exited with its last one; other enters and
 * exits change its context.
 */
class ZoneBeaconFilter<T>(private val belongsToZone: (T) -> Boolean) {
    private val inside = linkedSetOf<T>()

    fun enter(context: T): ZoneChange<T>? {
        if (!belongsToZone(context) || !inside.add(context)) return null
        val type = if (inside.size == 1) ZoneChangeType.ENTERED else ZoneChangeType.INTERNAL_STATE_CHANGE
        return ZoneChange(type, context, inside.toSet())
    }

    fun exit(context: T): ZoneChange<T>? {
        if (!belongsToZone(context) || !inside.remove(context)) return null
        val type = if (inside.isEmpty()) ZoneChangeType.EXITED else ZoneChangeType.INTERNAL_STATE_CHANGE
        return ZoneChange(type, context, inside.toSet())
    }
}
