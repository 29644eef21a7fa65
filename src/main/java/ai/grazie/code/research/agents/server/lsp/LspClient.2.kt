package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.model.DocumentProvider
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit

fun modifyFileContentForRange(
    textEdit: TextEdit,
    path: Path
): DocumentProvider.DocumentRange {
    val oldContent = path.readText()
    val content = oldContent.lines().toMutableList()

    // Pad the start and end lines with spaces so the edit range lies inside the file content
    val firstLineIndex = textEdit.range.start.line

    // Using <= pads until the line is strictly longer than the column; column 5 on "abc" gives
    // "abc" plus three spaces, length 6. A line index beyond the file throws.
    while (content[firstLineIndex].length <= textEdit.range.start.character) {
        content[firstLineIndex] += " "
    }

    val lastLineIndex = textEdit.range.end.line

    while (content[lastLineIndex].length <= textEdit.range.end.character) {
        content[lastLineIndex] += " "
    }

    // lines() also splits on \r\n, so rejoining with \n turns CRLF files into LF, and such files
    // then count as changed.
    val joinedContent = content.joinToString("\n")

    // Unchanged content is not rewritten.
    if (oldContent == joinedContent) {
        return textEdit.range.toTextRange()
    }

    path.writeText(joinedContent)

    return textEdit.range.toTextRange()
}

private fun Range.toTextRange(): DocumentProvider.DocumentRange {
    return DocumentProvider.DocumentRange(
        start = DocumentProvider.Position(line = this.start.line, column = this.start.character),
        end = DocumentProvider.Position(line = this.end.line, column = this.end.character)
    )
}
