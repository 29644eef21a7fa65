/*
 * Converts edits from a Java language server into FileEdit records, and finds the line range of a
 * method that appears in new text but not in old text. Workspace-edit command arguments are
 * decoded from JSON into the serializable Change and JsonRoot types, then mapped one change at a
 * time. Formatting TextEdits go through a matching extension. The method search relies on a
 * brace-counting scan of both texts, and createFormattingRange turns the resulting inclusive
 * LineRange into an LSP Range.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.research.agents.server.lsp.LspClient.FileEdit
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit

class JavaLspEditProcessor {
    fun applyJavaWorkspaceEdit(correctFilePath: Path, codeAction: CodeAction): List<FileEdit> {
        // Only the first command argument is read; its toString() must be JSON holding a "changes"
        // map from URI to edit lists.
        val jsonStr = codeAction.command.arguments.firstOrNull()?.toString() ?: throw IllegalStateException(
            "java.apply.workspaceEdit didn't contain any arguments"
        )

        try {
            val json = Json {
                // Extra fields in the edit JSON are skipped instead of failing the decode.
                ignoreUnknownKeys = true
            }
            val root = json.decodeFromString<JsonRoot>(jsonStr)

            return root.changes.flatMap { (uri, changes) ->
                val correctedUri = if (uri.endsWith(correctFilePath.toString())) {
                    uri
                } else {
                    correctFilePath.toUri().toString()
                }
                changes.map { it.toFileEdit(correctedUri) }
            }
        } catch (e: Exception) {
            // Any decode or mapping failure is rethrown as IllegalStateException carrying only the
            // exception's simple class name and message.
            throw IllegalStateException("Error: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    fun applyJavaFormattingEdits(path: Path, formattingEdits: List<TextEdit>): List<FileEdit> {
        val fileUri: String = path.toUri().toString()

        return formattingEdits.map { it.toFileEdit(fileUri) }
    }

    fun findExtractedJavaFunctionRange(
        oldContent: String,
        newContent: String
    ): LineRange? {
        // Simple implementation that looks for new functions that weren't in the old content
        val oldFunctions = extractFunctionSignatures(oldContent)
        val newFunctions = extractFunctionSignatures(newContent)

        // Headers are compared as exact trimmed lines, so a renamed or reformatted header counts
        // as new; the first such block wins, and the result is null if none is found.
        val newFunction = newFunctions.find { newFun ->
            oldFunctions.none { oldFun -> oldFun.first == newFun.first }
        }

        return newFunction?.second
    }

    /**
     * Creates a formatting range for Java files.
     * The end line is inclusive, so the range runs to the start of the line after it.
     */
    fun createFormattingRange(range: LineRange): Range {
        return if (range.start == range.end) {
            Range(Position(range.start, 0), Position(range.end + 1, 0)) // +1 to make it end at start of next line
        } else {
            Range(Position(range.start, 0), Position(range.end + 1, 0))
        }
    }

    private fun Change.toFileEdit(uri: String): FileEdit = FileEdit(
        uri,
        range.start.line,
        range.start.character,
        range.end.line,
        range.end.character,
        newText
    )

    private fun TextEdit.toFileEdit(uri: String): FileEdit = FileEdit(
        uri,
        range.start.line,
        range.start.character,
        range.end.line,
        range.end.character,
        newText
    )

    /**
     * Records a (trimmed header, LineRange) pair for each block whose header has an access
     * modifier and '(' but no ';'. Line indices are zero-based.
     */
    private fun extractFunctionSignatures(content: String): List<Pair<String, LineRange>> {
        val lines = content.lines()
        val functions = mutableListOf<Pair<String, LineRange>>()

        var inFunction = false
        var startLine = -1
        var braceCount = 0
        var currentFunction = ""

        lines.forEachIndexed { index, line ->
            val trimmedLine = line.trim()

            // Simple function detection - this could be improved
            if (!inFunction && (trimmedLine.contains("public ") || trimmedLine.contains("private ") || trimmedLine.contains(
                    "protected "
                )) && trimmedLine.contains("(") && !trimmedLine.contains(";")
            ) {
                inFunction = true
                startLine = index
                currentFunction = trimmedLine
                // Braces on the header line count too. For example, "public void f() {" followed
                // by "}" leaves the count at 1 and then 0, which gives LineRange(0, 1).
                braceCount += trimmedLine.count { it == '{' } - trimmedLine.count { it == '}' }
            } else if (inFunction) {
                braceCount += line.count { it == '{' } - line.count { it == '}' }
                if (braceCount == 0) {
                    functions.add(Pair(currentFunction, LineRange(startLine, index)))
                    inFunction = false
                    currentFunction = ""
                }
            }
        }

        return functions
    }

    @Serializable
    data class RangeJ(val start: PositionJ, val end: PositionJ)

    @Serializable
    data class PositionJ(val line: Int, val character: Int)

    @Serializable
    data class Change(val range: RangeJ, val newText: String)

    @Serializable
    data class JsonRoot(
        val changes: Map<String, List<Change>>
    )

    /**
     * Zero-based line indices, with both ends inclusive.
     */
    data class LineRange(val start: Int, val end: Int)
}
