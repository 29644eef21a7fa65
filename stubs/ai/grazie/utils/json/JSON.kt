// Stand-in for the utils library's JSON wrapper (ai.grazie.utils.json), which no registry serves:
// a thin layer over kotlinx.serialization's Json.
package ai.grazie.utils.json

import kotlin.reflect.full.starProjectedType
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

open class JSON(val json: Json) {
    /** Encodes [value] with the serializer of its runtime class. */
    fun string(value: Any): String = json.encodeToString(json.serializersModule.serializer(value::class.starProjectedType), value)

    /** Decodes [text], or null when it is not valid JSON of the expected shape. */
    fun <T> parseOrNull(deserializer: DeserializationStrategy<T>, text: String): T? = try {
        json.decodeFromString(deserializer, text)
    } catch (e: SerializationException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Lenient about unknown keys, writes default values. */
    object Default : JSON(Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    })
}
