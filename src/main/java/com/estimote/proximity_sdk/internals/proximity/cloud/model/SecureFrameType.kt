/*
 * Kind of a decrypted frame; Gson matches the "frame_type" value to these constant names.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.model

enum class SecureFrameType {
    LOCATION,
    CONNECTIVITY,
    UNKNOWN
}
