/*
 * Pairs a Gson deserializer with the type token it is registered under.
 */
package app.api

import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken

data class DeserializerConfig<T>(
    val typeToken: TypeToken<T>,
    val jsonDeserializer: JsonDeserializer<T>)
