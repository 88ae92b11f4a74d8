/*
 * Gson deserializer that turns a JSON value into a SecureFrameType. It reads the element as a
 * string and passes it to parseFrameType; a null element or an unmatched string both become
 * UNKNOWN.
 */
package proximity.secureframe.json

import com.estimote.proximity_sdk.internals.proximity.cloud.model.SecureFrameType
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

internal class SecureFrameTypeDeserializer : JsonDeserializer<SecureFrameType> {

  override fun deserialize(element: JsonElement?,
                           type: Type?,
                           context: JsonDeserializationContext?): SecureFrameType {
    return element
        ?.asString
        ?.let(this::parseFrameType)
        ?: SecureFrameType.UNKNOWN
  }

  private fun parseFrameType(s: String): SecureFrameType {
    // Matching is exact and case-sensitive, so "Location" or " location" also yields UNKNOWN.
    return when (s) {
      "location" -> SecureFrameType.LOCATION
      "connectivity" -> SecureFrameType.CONNECTIVITY
      else -> SecureFrameType.UNKNOWN
    }
  }

}
