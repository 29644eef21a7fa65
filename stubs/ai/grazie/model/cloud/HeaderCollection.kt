// Stand-in for the model library's header collection (ai.grazie.model.cloud), which no registry
// serves: header names mapped to their values, names compared without regard to case.
package ai.grazie.model.cloud

class HeaderCollection(headers: Map<String, List<String>> = emptyMap()) {
    private val headers: Map<String, List<String>> =
        headers.entries.groupBy({ it.key.lowercase() }, { it.value }).mapValues { it.value.flatten() }

    /** All values of [name], or null when the header is absent. */
    fun get(name: String): List<String>? = headers[name.lowercase()]

    companion object {
        fun empty(): HeaderCollection = HeaderCollection()
    }
}
