// Stand-in for the code engine's symbol model (ai.grazie.code.insight.model), which no registry
// serves: the named declarations a file holds, as the project index stores them.
package ai.grazie.code.insight.model

import ai.grazie.code.files.model.Language

/** A place in a project: a file and a character offset in its text. */
data class SymbolPosition<P>(val path: P, val offset: Int)

/** A named declaration (a type, a function or method, a field or variable) and where its name stands. */
data class Symbol<P>(val name: String, val language: Language, val position: SymbolPosition<P>)

/** Collects the declarations of one [language] that a file makes visible to the rest of a project. */
interface SymbolCollector<P> {
    val language: Language

    /** The file's declarations outside function bodies; empty when the file cannot be read or parsed. */
    fun collect(path: P): List<Symbol<P>>
}
