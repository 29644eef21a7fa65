// Stand-in for the code engine's cache of parsed files (ai.grazie.code.insight.psi.fleet), which no
// registry serves: reads a document, parses it with its language's parser and keeps the tree.
package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import fleet.com.jetbrains.lang.parsing.builder.PsiParser
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** A parsed document: its language, the text that was parsed and the root of its tree. */
class ParsedFile(val language: Language, val text: String, val root: SyntaxNode)

/**
 * Parses documents with the parser [parsers] gives for their language. The last 256 trees are kept,
 * each reused while its document's text stays the same.
 */
class CachedSyntaxNodeProvider<P>(
    private val languageProvider: LanguageProvider<P>,
    private val documentProvider: DocumentProvider<P>,
    private val parsers: Map<Language, () -> PsiParser>,
) {
    private val cache = object : LinkedHashMap<P, ParsedFile>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<P, ParsedFile>?): Boolean = size > 256
    }

    /** The parsed [path]; null when its language has no parser or it cannot be read. */
    fun parsed(path: P): ParsedFile? {
        val language = languageProvider.language(path)
        val parser = parsers[language] ?: return null
        val text = Documents.textByPath(documentProvider, path) ?: return null
        synchronized(cache) { cache[path] }?.let { if (it.language == language && it.text == text) return it }
        val file = ParsedFile(language, text, parse2(parser(), text))
        synchronized(cache) { cache[path] = file }
        return file
    }
}
