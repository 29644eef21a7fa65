// Stand-in for the code engine's project symbol index (ai.grazie.code.features.resolve), which no
// registry serves: walks a project's files and keeps their declarations by name.
package ai.grazie.code.features.resolve

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.Symbol
import ai.grazie.code.insight.model.SymbolCollector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.file.Path

/**
 * The declarations of the files under [projectDirectory], by name. [build] walks the directory
 * [maxDepth] levels deep (its own entries are level 1), leaving out what [workspace] excludes and
 * files over [maxFileSize] bytes, and hands each file to the collectors of its language, up to
 * [maxFilesProcessed] files. Until [build] ends the index finds nothing.
 */
class SymbolIndex<P : Path>(
    private val projectDirectory: P,
    private val symbolCollectors: List<SymbolCollector<Path>>,
    private val select: JVMFileSystemProvider.Select,
    private val read: JVMFileSystemProvider.Read,
    private val langs: LanguageProvider<Path>,
    private val workspace: JVMWorkspaceProvider,
    private val maxFileSize: Long,
    private val maxDepth: Int,
    private val maxFilesProcessed: Int,
) {
    @Volatile
    private var symbolsByName: Map<String, List<Symbol<Path>>> = emptyMap()

    /**
     * Walks the project and replaces what the index holds with the declarations found; stops, keeping
     * what the index held, when its coroutine is cancelled.
     */
    suspend fun build() = withContext(Dispatchers.IO) {
        val symbols = LinkedHashMap<String, MutableList<Symbol<Path>>>()
        var processed = 0
        val pending = ArrayDeque(listOf<Pair<Path, Int>>(projectDirectory to 0))
        while (pending.isNotEmpty() && processed < maxFilesProcessed) {
            ensureActive()
            val (directory, depth) = pending.removeFirst()
            // A folder that cannot be listed (no permission, gone meanwhile) is left out.
            val entries = try { select.list(directory) } catch (e: IOException) { emptyList() }
            for (entry in entries) {
                if (!workspace.isIncluded(entry)) continue
                when (read.fileType(entry)) {
                    FileMetadata.FileType.Directory -> if (depth + 1 < maxDepth) pending.addLast(entry to depth + 1)
                    FileMetadata.FileType.File -> {
                        val collectors = symbolCollectors.filter { it.language == langs.language(entry) }
                        if (collectors.isEmpty() || read.size(entry) > maxFileSize) continue
                        if (processed++ >= maxFilesProcessed) break
                        for (symbol in collectors.flatMap { it.collect(entry) }) {
                            symbols.getOrPut(symbol.name) { mutableListOf() }.add(symbol)
                        }
                    }
                    null -> {}
                }
            }
        }
        symbolsByName = symbols
    }

    /** The declarations named [name], in the order the walk met them. */
    fun find(name: String): List<Symbol<Path>> = symbolsByName[name].orEmpty()
}
