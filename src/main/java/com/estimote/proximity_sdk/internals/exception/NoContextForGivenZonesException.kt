/*
 * Exception that carries only its message and no further state.
 */
package com.estimote.proximity_sdk.internals.exception

class NoContextForGivenZonesException(message: String) : Exception(message)
