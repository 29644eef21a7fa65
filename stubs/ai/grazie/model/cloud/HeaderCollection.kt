// Stand-in for the model library's header collection (ai.grazie.model.cloud), which no registry
// serves: header names mapped to their values.
package ai.grazie.model.cloud

class HeaderCollection(private val headers: Map<String, List<String>> = emptyMap()) {
    /** All values of [name], or null when the header is absent. */
    fun get(name: String): List<String>? = headers[name]

    companion object {
        fun empty(): HeaderCollection = HeaderCollection()
    }
}
