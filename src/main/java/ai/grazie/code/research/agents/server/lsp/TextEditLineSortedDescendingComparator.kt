package ai.grazie.code.research.agents.server.lsp

import kotlin.comparisons.compareValues

import org.eclipse.lsp4j.TextEdit

/**
 * Compares TextEdits by line number in descending order (later lines first)
 */
class TextEditLineSortedDescendingComparator : Comparator<TextEdit> {
    /**
     * Arguments are swapped so a start line of 12 sorts before 3; only the line is compared, never
     * the character.
     */
    override fun compare(a: TextEdit, b: TextEdit): Int {
        return compareValues(b.range.start.line, a.range.start.line)
    }
}
