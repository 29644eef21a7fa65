// Stand-in for the code engine's in-file resolution (ai.grazie.code.insight.model), which no
// registry serves: what an identifier names within its own file.
package ai.grazie.code.insight.model

import ai.grazie.code.files.model.Language

/** The identifier at an offset and the offsets ([K]) of the names declaring it in the same file. */
data class LocalResolution<K>(val name: String, val definitions: List<K>)

/** Resolves the identifier at an offset of type [K] in a file of [language] among that file's declarations. */
interface LocalResolveProvider<P, K> {
    val language: Language

    /**
     * The identifier at [offset] and its declarations visible there, those of the innermost scope
     * that declares the name; null when no identifier stands at [offset] or the file cannot be read.
     */
    fun resolveLocally(path: P, offset: K): LocalResolution<K>?
}
