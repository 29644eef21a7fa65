// Stand-in for the code engine's document model (ai.grazie.code.files.model), which no registry
// serves: documents read as text, positions given as 0-based line and column as in LSP.
package ai.grazie.code.files.model

import kotlinx.serialization.Serializable

/** Reads documents named by [Path]. */
interface DocumentProvider<Path> {
    /** The document's text, or null when it cannot be read. */
    fun text(path: Path): CharSequence?

    /** A place in a text: 0-based line, and 0-based column counted in characters within the line. */
    @Serializable
    data class Position(val line: Int, val column: Int)

    /** The text from [start] up to, not including, [end]. */
    @Serializable
    data class DocumentRange(val start: Position, val end: Position)
}

object Documents {
    fun <Path> charsByPath(provider: DocumentProvider<Path>, path: Path): CharSequence? = provider.text(path)

    fun <Path> textByPath(provider: DocumentProvider<Path>, path: Path): String? = provider.text(path)?.toString()

    /**
     * The offset of [position] in [text]. Lines end at "\n" (a "\r" before it belongs to the line
     * break); a column past the line's end gives the line's end, a line past the last gives the
     * text's end, as LSP does.
     */
    fun toOffset(position: DocumentProvider.Position, text: CharSequence): Int {
        var lineStart = 0
        repeat(position.line) {
            val lineBreak = text.indexOf('\n', lineStart)
            if (lineBreak < 0) return text.length
            lineStart = lineBreak + 1
        }
        val lineBreak = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
        val lineEnd = if (lineBreak > lineStart && text[lineBreak - 1] == '\r') lineBreak - 1 else lineBreak
        return (lineStart + position.column.coerceAtLeast(0)).coerceAtMost(lineEnd)
    }

    /** The position of [offset] in [text], the inverse of [toOffset]. */
    fun toPosition(offset: Int, text: CharSequence): DocumentProvider.Position {
        val end = offset.coerceIn(0, text.length)
        var line = 0
        var lineStart = 0
        for (i in 0 until end) {
            if (text[i] == '\n') {
                line++
                lineStart = i + 1
            }
        }
        return DocumentProvider.Position(line, end - lineStart)
    }
}
