// Stand-in for the code engine's name-based resolution (ai.grazie.code.features.resolve), which no
// registry serves: the declarations an identifier may name, first in its own file, else by name.
package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.SymbolPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import java.nio.file.Path

/**
 * Resolves the identifier at an offset: among the declarations of its own file visible there (by
 * the local resolve provider of the file's language), else among the declarations of that name in
 * [symbolIndex]. Only languages in [availableLanguages] take part.
 */
class DummyResolveProvider(
    private val symbolIndex: SymbolIndex<Path>,
    private val localResolveProviders: List<LocalResolveProvider<Path, Long>>,
    private val languageProvider: LanguageProvider<Path>,
    @Suppress("unused") private val documentProvider: DocumentProvider<Path>,
    private val availableLanguages: LanguageSet,
) {
    /** Where the identifier at [offset] of [path] is declared; empty when no identifier is there. */
    fun resolve(path: Path, offset: Int): Flow<SymbolPosition<Path>> {
        val language = languageProvider.language(path)
        if (language !in availableLanguages) return emptyFlow()
        val local = localResolveProviders.filter { it.language == language }
            .firstNotNullOfOrNull { it.resolveLocally(path, offset.toLong()) } ?: return emptyFlow()
        if (local.definitions.isNotEmpty()) {
            return local.definitions.map { SymbolPosition(path, it.toInt()) }.asFlow()
        }
        return symbolIndex.find(local.name).filter { it.language in availableLanguages }.map { it.position }.asFlow()
    }
}
