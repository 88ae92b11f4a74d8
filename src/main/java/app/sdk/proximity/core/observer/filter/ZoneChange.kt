package app.sdk.proximity.core.observer.filter

import app.sdk.proximity.core.observer.state.StateChange

typealias ZoneChangeType = StateChange

/**
 * A change of a zone caused by [context]; [contexts] are the devices in the zone after it.
 */
class ZoneChange<T>(val changeType: ZoneChangeType, val context: T, val contexts: Set<T>)
