// Stand-in for the model library's API annotation records (ai.grazie.model.cloud.annotations), which
// no registry serves: deprecation entries grouped under header names.
package ai.grazie.model.cloud.annotations

import kotlinx.serialization.Serializable

@Serializable
data class DeprecatedAPI(
    val apiRequestClass: String?,
    val message: String,
    val replaceWithExpression: String,
)

@Serializable
data class DeprecatedParam(
    val apiRequestClass: String?,
    val parameter: String?,
    val paramType: String?,
    val message: String,
    val replaceWithExpression: String,
)

/** Entries kept per key in insertion order. */
class AnnotationInfoCollection {
    private val entries = LinkedHashMap<String, MutableList<Any>>()

    val keys: Set<String> get() = entries.keys

    fun addAll(key: String, values: List<Any>) {
        entries.getOrPut(key) { mutableListOf() }.addAll(values)
    }

    fun get(key: String): List<Any>? = entries[key]

    companion object {
        fun empty(): AnnotationInfoCollection = AnnotationInfoCollection()
    }
}
