package com.estimote.proximity_sdk.internals.exception

/**
 * Monitoring of [deviceId] ended while it was inside a zone.
 */
class UnableToDetectMonitoringStateException(val deviceId: String, message: String) : Exception(message)
