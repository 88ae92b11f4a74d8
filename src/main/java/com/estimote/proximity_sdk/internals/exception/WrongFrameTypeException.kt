/*
 * Plain Exception subclass that holds only a message, with no extra fields.
 */
package com.estimote.proximity_sdk.internals.exception

class WrongFrameTypeException(message: String) : Exception(message)
