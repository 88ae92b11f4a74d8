/*
 * Turns a Gson JSON tree that holds "meta" and "data" keys into an EstimoteCloudPage. The meta
 * object supplies the page number and total count, and a missing value for either falls back to 1.
 * The data array is handed back to the deserialization context to be converted into T. A missing
 * meta or data value ends in a JsonParseException.
 */
package cloud.prinetec

import cloud.welrolor.EstimoteCloudPage
import cloud.welrolor.EstimoteCloudPageMeta
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class PaginatedResponseDeserializer<T>(private val type: Type) : JsonDeserializer<EstimoteCloudPage<T>> {
  private fun getDataArray(element: JsonElement): JsonArray? =
      element.asJsonObject.getNonNullElement("data")?.asJsonArray

  private fun getMetaElement(element: JsonElement): JsonElement? = element.asJsonObject.getNonNullElement("meta")

  private fun getPageNumber(element: JsonElement): Int = element.asJsonObject.getNonNullElement("page")?.asInt ?: 1

  /**
   * Reads the "total_count" key of the meta object; a missing or JSON-null value gives 1.
   */
  private fun getTotalCount(element: JsonElement): Int = element.asJsonObject.getNonNullElement("total_count")?.asInt ?: 1

  /**
   * Treats an absent key and an explicit JSON null alike, so callers see either a usable element
   * or null.
   */
  private fun JsonObject.getNonNullElement(key: String): JsonElement? {
    val elem = get(key)
    return if (elem == null || elem.isJsonNull) null else elem
  }

  override fun deserialize(jsonElement: JsonElement?, type: Type?, context: JsonDeserializationContext?): EstimoteCloudPage<T> {
    // Meta is read before data, so a response missing both reports the meta error; for example,
    // {"meta":{"page":3}} would give page 3 and a total of 1 here.
    val metaElement = jsonElement?.let { getMetaElement(jsonElement) }
                      ?: throw JsonParseException("Unable to parse paginated response: no meta value")
    val meta = EstimoteCloudPageMeta(pageNumber = getPageNumber(metaElement), totalItemCount = getTotalCount(metaElement))
    val resultDataArray = jsonElement?.let { getDataArray(jsonElement) }
    val content = resultDataArray?.let {
      // Uses the constructor's type, not the type argument of deserialize, so that type must
      // describe the whole data array; a null context also yields no content.
      context?.deserialize<T>(resultDataArray, this.type)
    }
    return EstimoteCloudPage(meta, content ?: throw JsonParseException("Unable to parse paginated response: no data value"))
  }
}
