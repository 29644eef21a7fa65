package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.relativeTo

/**
 * Installs the text search endpoint. The request's filePath is resolved against the working dir
 * like in the other handlers; it may name a single file or a directory to search in.
 */
internal fun Routing.setupRouting() {
    endpoint(TextSearchApi.Search).handle { request ->
        val root = when (val resolved = FileSystemApi.resolvePath(request.filePath)) {
            is FileSystemApi.ResolvedPath.Success -> resolved.path
            is FileSystemApi.ResolvedPath.Error -> {
                TextSearchApi.logger.error(ResolvedPathErrorMessage(resolved))
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(resolved.message)
                return@handle
            }
        }

        // Both the query (when isRegex) and pathsToIgnore are regular expressions given by the
        // client, so a malformed one is the client's fault (400).
        val (query, ignored) = try {
            val query = if (request.isRegex) Regex(request.query, RegexOption.MULTILINE) else Regex(Regex.escape(request.query))
            query to request.pathsToIgnore.toRegex()
        } catch (e: IllegalArgumentException) {
            TextSearchApi.logger.error({ "Invalid regular expression: ${e.message}" })
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Invalid regular expression: ${e.message}")
            return@handle
        }

        val workingDir = FileSystemApi.workingDir!!.toAbsolutePath()
        // As in fuzzy resolve's index, the pattern must match a whole file or folder name.
        val isIgnored = { path: Path -> ignored.matches(path.name) }
        // Files are read lazily, so the search stops reading as soon as maxItems results are found.
        val files = if (root.isDirectory()) searchedFiles(root, request.isRecursive, isIgnored) else sequenceOf(root)
        val results = files
            .take(request.traversalLimit)
            .flatMap { file -> findInFile(file, query, file.toAbsolutePath().relativeTo(workingDir).toString()) }
            .take(request.maxItems)
            .toList()

        call.respond(TextSearchApi.Search.Response(results))
    }
}

/**
 * Readable files directly inside [dir] in name order, then (only when [recursive]) those of its
 * subdirectories; ignored files and directories are skipped whole. Symbolic links to directories
 * are not followed.
 */
private fun searchedFiles(dir: Path, recursive: Boolean, isIgnored: (Path) -> Boolean): Sequence<Path> = sequence {
    val entries = dir.listDirectoryEntries().filterNot(isIgnored).sortedBy { it.name }
    yieldAll(entries.filter { it.isRegularFile() && it.isReadable() })
    if (recursive) {
        for (subDir in entries.filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }) {
            yieldAll(searchedFiles(subDir, true, isIgnored))
        }
    }
}

/**
 * Every match of [query] in the file, with its range as 0-based line and column (in UTF-16
 * units, as in LSP); the end is the position just past the match.
 */
private fun findInFile(file: Path, query: Regex, relativePath: String): Sequence<TextSearchApi.Search.SearchResult> {
    val text = file.readText()
    return query.findAll(text).map { match ->
        TextSearchApi.Search.SearchResult(
            filePath = relativePath,
            range = DocumentProvider.DocumentRange(
                start = Documents.toPosition(match.range.first, text),
                end = Documents.toPosition(match.range.last + 1, text),
            ),
        )
    }
}
